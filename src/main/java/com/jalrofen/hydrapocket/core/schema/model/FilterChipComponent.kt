/*
 * Serializable HydraComponent holding an id, a HydraText label and a filterId string.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name written as the polymorphic type tag for this class.
 */
@SerialName("FILTER_CHIP")
@Serializable
data class FilterChipComponent(
    override val id: String,
    val label: HydraText,
    val filterId: String,
) : HydraComponent
