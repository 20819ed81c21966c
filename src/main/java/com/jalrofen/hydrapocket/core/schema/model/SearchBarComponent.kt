/*
 * Defines a serializable search bar node, named SEARCH_BAR in polymorphic form, with an entity id
 * and field ids.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SEARCH_BAR")
data class SearchBarComponent(
    override val id: String,
    val entityId: String,
    val fieldIds: List<String>
) : HydraComponent
