/*
 * Serializable component holding an id and an ordered list of child components, with serial name
 * COLUMN.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("COLUMN")
data class ColumnComponent(
    override val id: String,
    val children: List<HydraComponent>
) : HydraComponent
