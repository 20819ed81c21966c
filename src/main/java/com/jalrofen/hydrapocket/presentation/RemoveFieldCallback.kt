/*
 * Removes one field from one module when invoked with no arguments. It applies RemoveField to the
 * draft held since construction, then sends the resulting draft to onDraftChange or the failure's
 * error code to onFeedback.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleSelection

internal class RemoveFieldCallback(
    private val applyCommand: (HydraCreationDraft, HydraCreationCommand) -> DraftResult,
    private val draft: HydraCreationDraft,
    private val module: HydraModuleSelection,
    private val field: HydraFieldProposal,
    private val onDraftChange: (HydraCreationDraft) -> Unit,
    private val onFeedback: (HydraCreationErrorCode?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Unlike the module toggle, a successful removal does not call onFeedback, so any earlier
        // feedback stays as it was.
        when (val result = applyCommand(draft, HydraCreationCommand.RemoveField(module.id, field.id))) {
            is DraftResult.Ready -> onDraftChange(result.draft)
            is DraftResult.Failure -> onFeedback(result.error.code)
        }
    }
}
