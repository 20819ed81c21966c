/*
 * Binds a tool to the open callback, giving a no-argument handler that forwards it.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class OpenToolAction(
    private val onOpen: (HydraToolSummary) -> Unit,
    private val tool: HydraToolSummary,
) : () -> Unit {
    override fun invoke() {
        onOpen(tool)
    }
}
