/*
 * Function object that writes each new rename text into the shared Compose state it wraps.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

internal class RenameValueSetter(
    private val renameValue: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        renameValue.value = value
    }
}
