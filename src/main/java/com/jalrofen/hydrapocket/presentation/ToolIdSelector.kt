package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

/**
 * Single instance; only the toolId is read, returned untyped as Any.
 */
internal object ToolIdSelector : (HydraToolSummary) -> Any {
    override fun invoke(summary: HydraToolSummary): Any = summary.toolId
}
