/*
 * Takes the text of a tool name and wraps it in a RenameTool command applied to the draft captured
 * at construction. It forwards a Ready draft to onDraftChange or a Failure's error code to
 * onFeedback.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode

internal class RenameToolCallback(
    private val applyCommand: (HydraCreationDraft, HydraCreationCommand) -> DraftResult,
    private val draft: HydraCreationDraft,
    private val onDraftChange: (HydraCreationDraft) -> Unit,
    private val onFeedback: (HydraCreationErrorCode?) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The value is passed on as given, with no trimming or checks here.
        when (val result = applyCommand(draft, HydraCreationCommand.RenameTool(value))) {
            is DraftResult.Ready -> onDraftChange(result.draft)
            is DraftResult.Failure -> onFeedback(result.error.code)
        }
    }
}
