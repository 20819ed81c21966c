/*
 * Defines a serializable row node, named ROW when encoded polymorphically, that nests child
 * components.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ROW")
data class RowComponent(
    override val id: String,
    val children: List<HydraComponent>
) : HydraComponent
