package com.jalrofen.hydrapocket.core.library

/** Lightweight projection of a local tool for list rendering. */
data class HydraToolSummary(
    val toolId: String,
    val documentId: String,
    val title: String,
    val description: String?,
    val createdAtEpochMs: Long,
    val modifiedAtEpochMs: Long,
    val lastOpenedAtEpochMs: Long?,
    /** Blueprint origin of this tool, or null if it has none. */
    val blueprintOrigin: String?,
)
