/*
 * Carries one 64-bit integer as a HydraValue, serialized under the name INTEGER.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("INTEGER")
data class IntegerValue(val value: Long) : HydraValue
