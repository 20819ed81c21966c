/*
 * Click callback for a blueprint entry. When the blueprint is locked it only calls onRequestPro.
 * Otherwise it asks the engine to start a draft from the blueprint id and its localized name, then
 * publishes the result into the shared Compose states: the draft on success, or an error code on
 * failure.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprint
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver

internal class BlueprintDraftAction(
    private val blueprintLocked: Boolean,
    private val onRequestPro: () -> Unit,
    private val blueprint: HydraBlueprint,
    private val localeTag: String,
    private val engine: HydraCreationEngine,
    private val draftState: MutableState<HydraCreationDraft?>,
    private val feedbackState: MutableState<HydraCreationErrorCode?>,
) : () -> Unit {
    override fun invoke() {
        // When locked, the engine is never called and neither state is touched.
        if (blueprintLocked) {
            onRequestPro()
        } else {
            when (
                val draftResult = engine.startDraft(
                    blueprint.id,
                    HydraTextResolver.resolve(blueprint.name, localeTag),
                )
            ) {
                is DraftResult.Ready -> {
                    draftState.value = draftResult.draft
                    // Clearing feedback on success stops an error left by an earlier failed
                    // attempt from still showing beside the new draft.
                    feedbackState.value = null
                }

                is DraftResult.Failure -> feedbackState.value = draftResult.error.code
            }
        }
    }
}
