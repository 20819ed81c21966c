/*
 * Cancels a pending rename by clearing the shared rename state; it calls no callback and leaves
 * renameValue unchanged.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class RenameDismissAction(
    private val rename: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        rename.value = null
    }
}
