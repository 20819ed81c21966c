/*
 * Pairs a component id and an entityId with one nested HydraComponent item, serialized under the
 * name LIST.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LIST")
data class ListComponent(override val id: String, val entityId: String, val item: HydraComponent) : HydraComponent
