/*
 * Serializable screen model holding an id, title and root component.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraScreen(
    val id: String,
    val title: HydraText,
    val root: HydraComponent,
    val filters: List<HydraFilter> = emptyList(),
    val sorts: List<HydraSort> = emptyList(),
)
