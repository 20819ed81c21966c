/*
 * A no-argument callback that, when invoked, passes the captured tool and copy prefix to the
 * duplicate handler.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

internal class DuplicateToolAction(
    private val onDuplicate: (HydraToolSummary, String) -> Unit,
    private val tool: HydraToolSummary,
    private val copyPrefix: String,
) : () -> Unit {
    override fun invoke() {
        onDuplicate(tool, copyPrefix)
    }
}
