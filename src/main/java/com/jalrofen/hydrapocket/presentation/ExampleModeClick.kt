/*
 * Click handler for the example creation mode. Invoking it writes into two state holders owned by
 * the caller: it sets the mode first, then replaces the suggestion list.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

internal class ExampleModeClick(
    private val modeState: MutableState<HydraCreationMode?>,
    private val suggestionsState: MutableState<List<HydraCreationSuggestion>>,
) : () -> Unit {
    override fun invoke() {
        modeState.value = HydraCreationMode.EXAMPLE
        // This replaces any earlier suggestions rather than appending to them, using three fixed
        // ids that each carry 1.
        suggestionsState.value =
            listOf(
                HydraCreationSuggestion("simple_task_list", 1),
                HydraCreationSuggestion("expense_tracker", 1),
                HydraCreationSuggestion("inventory", 1),
            )
    }
}
