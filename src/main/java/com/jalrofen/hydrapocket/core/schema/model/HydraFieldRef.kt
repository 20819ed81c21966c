/*
 * Serializable value that pairs an entity id string with a field id string.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraFieldRef(
    val entityId: String,
    val fieldId: String,
)
