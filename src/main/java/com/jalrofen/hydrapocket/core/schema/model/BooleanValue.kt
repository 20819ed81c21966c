/*
 * Wraps one boolean as a schema value, serialized under the tag BOOLEAN.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BOOLEAN")
data class BooleanValue(val value: Boolean) : HydraValue
