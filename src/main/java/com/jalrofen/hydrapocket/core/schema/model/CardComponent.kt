/*
 * Describes a serializable card node whose children list nests further components, so a schema can
 * form a tree.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CARD")
data class CardComponent(
    override val id: String,
    val children: List<HydraComponent>
) : HydraComponent
