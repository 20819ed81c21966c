/*
 * Pairs a tool's summary with its validated document in one value.
 */
package com.jalrofen.hydrapocket.core.library

import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

data class HydraLoadedTool(
    val summary: HydraToolSummary,
    val document: ValidatedHydraDocument,
)
