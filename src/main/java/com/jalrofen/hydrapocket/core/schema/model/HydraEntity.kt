/*
 * Holds one schema entity as a serializable value: its id, display name, fields and optional
 * string metadata.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/**
 * When decoding, primaryDisplayFieldId and metadata may be absent and then take their defaults.
 */
@Serializable
data class HydraEntity(
    val id: String,
    val displayName: HydraText,
    val fields: List<HydraField>,
    val primaryDisplayFieldId: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
