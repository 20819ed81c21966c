/*
 * Renders the card for the example creation mode. Its click handler is an ExampleModeClick that
 * holds the caller's mode and suggestion states.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

@Composable
internal fun LazyItemScope.CreationModeItemContent(
    modeState: MutableState<HydraCreationMode?>,
    suggestionsState: MutableState<List<HydraCreationSuggestion>>,
) {
    CreationModeCard(
        title = R.string.creation_mode_example,
        description = R.string.creation_mode_example_description,
        testTag = "creation_mode_example",
        onClick = remember {
            ExampleModeClick(
                modeState = modeState,
                suggestionsState = suggestionsState,
            )
        },
    )
}
