package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary

/**
 * List item that edits the current draft. It must only be composed while draftState holds a draft.
 */
internal class CreationDraftItem(
    private val localeTag: String,
    private val draftState: androidx.compose.runtime.MutableState<HydraCreationDraft?>,
    private val feedbackState: androidx.compose.runtime.MutableState<HydraCreationErrorCode?>,
    private val engine: HydraCreationEngine,
    private val proposalState: androidx.compose.runtime.MutableState<HydraCreationSummary?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Throws if draftState is null, so this item must not be composed without a draft.
        val draft = draftState.value!!
        CreationDraftEditor(
            draft = draft,
            localeTag = localeTag,
            errorCode = feedbackState.value,
            onDraftChanged = remember { DraftUpdateHandler(draftState) },
            onErrorChanged = remember { FeedbackUpdateHandler(feedbackState) },
            onPropose = { proposalState.value = engine.summarize(draftState.value!!) },
            onDrop = { source, command -> engine.apply(source, command) },
        )
    }
}
