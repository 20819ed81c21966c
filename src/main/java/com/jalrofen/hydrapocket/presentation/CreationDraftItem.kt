/*
 * Renders the draft editor row of a lazy list, passing the shared draft and feedback states to the
 * editor and routing edits and commands through the creation engine; proposing stores the engine's
 * summary in proposalState.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary

@Composable
internal fun LazyItemScope.CreationDraftItem(
    localeTag: String,
    draftState: androidx.compose.runtime.MutableState<HydraCreationDraft?>,
    feedbackState: androidx.compose.runtime.MutableState<HydraCreationErrorCode?>,
    engine: HydraCreationEngine,
    proposalState: androidx.compose.runtime.MutableState<HydraCreationSummary?>,
) {
    // A null draft throws here, so this row must only be composed while a draft exists.
    val draft = draftState.value!!
    // The remembered handlers survive recomposition, and onPropose rereads draftState at click
    // time, so it summarizes the latest draft rather than this captured one.
    CreationDraftEditor(
        draft = draft,
        localeTag = localeTag,
        errorCode = feedbackState.value,
        onDraftChanged = remember { DraftUpdateHandler(draftState) },
        onErrorChanged = remember { FeedbackUpdateHandler(feedbackState) },
        onPropose = { proposalState.value = engine.summarize(draftState.value!!) },
        applyCommand = { source, command -> engine.apply(source, command) },
    )
}
