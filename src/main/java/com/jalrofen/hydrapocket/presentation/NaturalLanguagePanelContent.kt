/*
 * Builds the body of the creation panel by branching on the selected mode. In natural-language
 * mode it shows a goal text field bound to goalState and a button whose SuggestAction asks the
 * engine for suggestions based on that goal. In every other mode it shows only a prompt to pick a
 * template or an example. In any mode, a non-null feedback code is rendered below.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

@Composable
internal fun ColumnScope.NaturalLanguagePanelContent(
    modeState: MutableState<HydraCreationMode?>,
    goalState: MutableState<String>,
    engine: HydraCreationEngine,
    localeTag: String,
    suggestionsState: MutableState<List<HydraCreationSuggestion>>,
    feedbackState: MutableState<HydraCreationErrorCode?>,
) {
    // Only NATURAL_LANGUAGE shows the input controls; a null mode falls through to the else
    // branch.
    if (modeState.value == HydraCreationMode.NATURAL_LANGUAGE) {
        OutlinedTextField(
            value = goalState.value,
            onValueChange = remember { GoalChangeHandler(goalState = goalState) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.creation_goal_label)) },
            supportingText = { Text(stringResource(R.string.creation_goal_hint)) },
        )
        // SuggestAction is not remembered, so a new one is built on each recomposition with the
        // current engine and localeTag. It reads the goal from goalState when clicked, not when
        // composed.
        HydraPremiumButton(
            onClick = SuggestAction(
                engine = engine,
                localeTag = localeTag,
                goalState = goalState,
                suggestionsState = suggestionsState,
                feedbackState = feedbackState,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.creation_suggest), style = MaterialTheme.typography.titleMedium)
        }
    } else {
        // Any mode other than TEMPLATE, including null, gets the example prompt.
        val selectionText = if (modeState.value == HydraCreationMode.TEMPLATE) {
            stringResource(R.string.creation_choose_template)
        } else {
            stringResource(R.string.creation_choose_example)
        }
        Text(selectionText, color = Color.White, style = MaterialTheme.typography.titleMedium)
    }

    // Feedback sits outside the mode branch, so an error set in one mode stays visible after
    // switching modes until something writes null.
    feedbackState.value?.let { code ->
        CreationFeedback(code)
    }
}
