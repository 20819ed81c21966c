/*
 * Adds a lazy-list card that switches creation into template mode. Its click sets the mode and
 * builds one suggestion for each blueprint found in HydraBlueprintRegistry.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

@Composable
internal fun LazyItemScope.TemplateModeItem(
    modeState: MutableState<HydraCreationMode?>,
    suggestionsState: MutableState<List<HydraCreationSuggestion>>,
) {
    // The remember below has no keys, so the click lambda from the first composition is kept. It
    // keeps whatever modeState and suggestionsState were passed at that point.
    CreationModeCard(
        title = R.string.creation_mode_template,
        description = R.string.creation_mode_template_description,
        testTag = "creation_mode_template",
        onClick = remember {
            {
                modeState.value = HydraCreationMode.TEMPLATE
                // The registry is read when the card is clicked, not when it is composed, and
                // suggestions follow registry order. An empty registry gives an empty list, while
                // the mode still becomes TEMPLATE.
                suggestionsState.value = HydraBlueprintRegistry.blueprints.map { HydraCreationSuggestion(it.id, 1) }
            }
        },
    )
}
