/*
 * Turns a Boolean such as a switch state into an enable or disable command for one module. It runs
 * that command through the supplied applyCommand against the draft captured when the callback was
 * built. A Ready result goes to onDraftChange and a Failure's error code goes to onFeedback.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleSelection

internal class ModuleToggleCallback(
    private val module: HydraModuleSelection,
    private val applyCommand: (HydraCreationDraft, HydraCreationCommand) -> DraftResult,
    private val draft: HydraCreationDraft,
    private val onDraftChange: (HydraCreationDraft) -> Unit,
    private val onFeedback: (HydraCreationErrorCode?) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // true maps to EnableModule and false to DisableModule, both keyed by module.id.
        val command = if (enabled) {
            HydraCreationCommand.EnableModule(module.id)
        } else {
            HydraCreationCommand.DisableModule(module.id)
        }
        when (val result = applyCommand(draft, command)) {
            is DraftResult.Ready -> {
                onDraftChange(result.draft)
                // A successful toggle clears any earlier feedback.
                onFeedback(null)
            }
            is DraftResult.Failure -> onFeedback(result.error.code)
        }
    }
}
