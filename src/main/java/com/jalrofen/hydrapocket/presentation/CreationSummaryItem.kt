/*
 * Renders the proposed summary row of a lazy list and turns its buttons into state changes:
 * cancelling clears proposalState, while creating asks the engine to build from the current draft.
 * A success goes to onCreated, and a failure's error code lands in feedbackState for the summary
 * to show.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary

@Composable
internal fun LazyItemScope.CreationSummaryItem(
    localeTag: String,
    proposalState: androidx.compose.runtime.MutableState<HydraCreationSummary?>,
    feedbackState: androidx.compose.runtime.MutableState<HydraCreationErrorCode?>,
    engine: HydraCreationEngine,
    onCreated: (HydraCreationResult.Success) -> Unit,
    draftState: androidx.compose.runtime.MutableState<HydraCreationDraft?>,
) {
    // Both proposalState here and draftState at create time must be non-null, or the !! throws.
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
                // Storing the code recomposes the summary with it as errorCode; a result that is
                // neither Success nor Failure changes nothing.
                feedbackState.value = result.error.code
            }
        },
    )
}
