package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

@Composable
internal fun LazyItemScope.GlassPanelItemContent(
    modeState: MutableState<HydraCreationMode?>,
    goalState: MutableState<String>,
    engine: HydraCreationEngine,
    localeTag: String,
    suggestionsState: MutableState<List<HydraCreationSuggestion>>,
    feedbackState: MutableState<HydraCreationErrorCode?>,
) {
    // The panel spans the full item width. The states are passed through unchanged, so the
    // panel reads and writes the same state as the caller.
    HydraGlassPanel(Modifier.fillMaxWidth()) {
        NaturalLanguagePanelContent(
            modeState,
            goalState,
            engine,
            localeTag,
            suggestionsState,
            feedbackState,
        )
    }
}
