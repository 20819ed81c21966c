/*
 * Two-step delete: DeleteToolAction stores the tool in shared state to mark it pending, and
 * ConfirmDeleteToolAction later passes it to onDelete and clears that same state.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class DeleteToolAction(
    private val tool: HydraToolSummary,
    private val deletingState: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = tool
    }
}

internal class ConfirmDeleteToolAction(
    private val onDelete: (HydraToolSummary) -> Unit,
    private val tool: HydraToolSummary,
    private val deleting: MutableState<HydraToolSummary?>,
) : () -> Unit {
    override fun invoke() {
        onDelete(tool)
        // Reset only after onDelete returns.
        deleting.value = null
    }
}
