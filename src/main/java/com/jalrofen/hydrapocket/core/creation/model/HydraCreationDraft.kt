/*
 * Snapshot of a tool built from a versioned blueprint, where editCount defaults to 0.
 */
package com.jalrofen.hydrapocket.core.creation.model

data class HydraCreationDraft(
    val blueprintId: String,
    val blueprintVersion: Int,
    val toolName: String,
    val modules: List<HydraModuleSelection>,
    val editCount: Int = 0,
)
