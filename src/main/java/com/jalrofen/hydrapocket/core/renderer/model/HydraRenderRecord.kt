/*
 * Holds one record's identifiers together with its named, typed values.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public data class HydraRenderRecord(
    public val recordId: String,
    public val entityId: String,
    public val values: Map<String, HydraRenderValue>,
)
