/*
 * Serializable display hints for a field: an optional multiline line count and a read-only flag
 * that defaults to false.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraFieldDisplay(
    val multilineLines: Int? = null,
    val readOnly: Boolean = false,
)
