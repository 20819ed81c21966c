package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary

/**
 * List item that shows the proposed summary. It must only be composed while proposalState holds
 * one.
 */
internal class CreationSummaryItem(
    private val localeTag: String,
    private val proposalState: androidx.compose.runtime.MutableState<HydraCreationSummary?>,
    private val feedbackState: androidx.compose.runtime.MutableState<HydraCreationErrorCode?>,
    private val engine: HydraCreationEngine,
    private val onCreated: (HydraCreationResult.Success) -> Unit,
    private val draftState: androidx.compose.runtime.MutableState<HydraCreationDraft?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val summary = proposalState.value!!
        CreationSummary(
            summary = summary,
            localeTag = localeTag,
            errorCode = feedbackState.value,
            onCancel = remember { { proposalState.value = null } },
            onCreate = {
                val result = engine.create(draftState.value!!)
                if (result is HydraCreationResult.Success) {
                    // The caller saves the created tool and opens it.
                    onCreated.invoke(result)
                } else if (result is HydraCreationResult.Failure) {
                    // Only a failure sets the error code. A success leaves any earlier code in
                    // place.
                    feedbackState.value = result.error.code
                }
            },
        )
    }
}
