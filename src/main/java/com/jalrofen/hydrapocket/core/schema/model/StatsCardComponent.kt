/*
 * Defines a serializable stats card component, named STATS_CARD, that pairs a title with a
 * calculation id.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("STATS_CARD")
data class StatsCardComponent(
    override val id: String,
    val title: HydraText,
    val calculationId: String,
) : HydraComponent
