/*
 * Identifies the engine version, the blueprint and its version, the document and the modules of
 * one creation.
 */
package com.jalrofen.hydrapocket.core.creation.model

public data class HydraCreationMetadata(
    public val engineVersion: Int,
    public val blueprintId: String,
    public val blueprintVersion: Int,
    public val documentId: String,
    public val moduleIds: List<HydraModuleId>,
)
