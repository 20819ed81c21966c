/*
 * Text-change callback that copies each new goal string, unchanged, into the shared goal state.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

internal class GoalChangeHandler(
    private val goalState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        goalState.value = value
    }
}
