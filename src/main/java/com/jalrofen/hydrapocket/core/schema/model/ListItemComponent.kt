package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A list item container that wraps its children.
 */
@Serializable @SerialName("LIST_ITEM")
data class ListItemComponent(
    override val id: String,
    val children: List<HydraComponent>,
) : HydraComponent
