/*
 * Begins a rename by marking the tool in shared state and filling the editable text with the
 * tool's current title.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class StartRenameAction(
    private val tool: HydraToolSummary,
    private val renameState: MutableState<HydraToolSummary?>,
    private val renameValueState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renameState.value = tool
        renameValueState.value = tool.title
    }
}
