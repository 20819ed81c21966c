package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

internal class GoalChangeHandler(
    private val goalDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the text exactly as typed, with no trimming or validation.
     */
    override fun invoke(value: String) {
        goalDelegate.value = value
    }
}
