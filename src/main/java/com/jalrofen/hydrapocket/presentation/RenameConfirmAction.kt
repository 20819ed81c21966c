/*
 * Confirms a pending rename by passing the tool and renameValue's current text to onRename, then
 * clearing the shared rename state.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class RenameConfirmAction(
    private val onRename: (HydraToolSummary, String) -> Unit,
    private val tool: HydraToolSummary,
    private val renameValue: MutableState<String>,
    private val rename: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        onRename(tool, renameValue.value)
        // Cleared only after onRename returns, so the pending rename ends once the callback has
        // run.
        rename.value = null
    }
}
