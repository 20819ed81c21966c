/*
 * Creates a new Compose boolean state, starting false, each time it is invoked.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmptyFieldWarningStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
