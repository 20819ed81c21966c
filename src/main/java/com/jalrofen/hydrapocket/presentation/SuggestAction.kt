package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.intent.IntentRoutingResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

internal class SuggestAction(
    private val engine: HydraCreationEngine,
    private val localeTag: String,
    private val goalDelegate: MutableState<String>,
    private val suggestionsDelegate: MutableState<List<HydraCreationSuggestion>>,
    private val feedbackDelegate: MutableState<HydraCreationErrorCode?>,
) : () -> Unit {
    override fun invoke() {
        // The goal is read when the action runs, not when it is built, so the latest typed text is
        // used.
        when (val result = engine.suggest(goalDelegate.value, localeTag)) {
            is IntentRoutingResult.Ready -> {
                suggestionsDelegate.value = result.suggestions
                feedbackDelegate.value = null
            }

            is IntentRoutingResult.Failure -> feedbackDelegate.value = result.error.code
        }
    }
}
