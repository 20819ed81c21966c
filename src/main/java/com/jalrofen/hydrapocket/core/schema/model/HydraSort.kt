/*
 * Serializable sort option pairing a field reference with a sort direction.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraSort(
    val id: String,
    val field: HydraFieldRef,
    val direction: HydraSortDirection,
)
