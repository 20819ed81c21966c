/*
 * Callable action that cancels a pending delete by writing null into the shared Compose state it
 * wraps.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class CancelDeleteAction(
    private val deleting: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
