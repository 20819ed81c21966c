package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

private class DeleteToolAction(
    private val onDelete: (HydraToolSummary) -> Unit,
    private val tool: HydraToolSummary,
    private val deleting: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        // Runs the delete callback first, then clears the pending tool.
        onDelete(tool)
        deleting.value = null
    }
}
