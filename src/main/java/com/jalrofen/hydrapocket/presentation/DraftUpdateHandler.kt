/*
 * Callback that writes each updated draft into the shared draft state, replacing the previous
 * draft so readers recompose.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft

internal class DraftUpdateHandler(
    private val draftState: MutableState<HydraCreationDraft?>,
) : (HydraCreationDraft) -> Unit {
    override fun invoke(updated: HydraCreationDraft) {
        draftState.value = updated
    }
}
