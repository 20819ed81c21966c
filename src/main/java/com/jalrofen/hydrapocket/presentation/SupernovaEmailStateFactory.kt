/*
 * Creates a new Compose string state, starting empty, each time it is invoked.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SupernovaEmailStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
