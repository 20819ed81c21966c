/*
 * Pairs a selectable option id with its display label as a serializable value.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraEnumOption(
    val id: String,
    val label: HydraText,
)
