/*
 * Click callback that sends the current goal text and locale to the engine for suggestions. It
 * then publishes either the suggestion list or an error code into shared state.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.intent.IntentRoutingResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

internal class SuggestAction(
    private val engine: HydraCreationEngine,
    private val localeTag: String,
    private val goalState: MutableState<String>,
    private val suggestionsState: MutableState<List<HydraCreationSuggestion>>,
    private val feedbackState: MutableState<HydraCreationErrorCode?>,
) : () -> Unit {
    override fun invoke() {
        // goalState is read at click time, so the latest typed text is used; an empty goal is
        // still passed to the engine.
        when (val result = engine.suggest(goalState.value, localeTag)) {
            is IntentRoutingResult.Ready -> {
                suggestionsState.value = result.suggestions
                feedbackState.value = null
            }

            is IntentRoutingResult.Failure -> feedbackState.value = result.error.code
        }
    }
}
