/*
 * Calculation node holding a fixed Double, serialized under the name CONSTANT.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CONSTANT")
public data class CalculationConstant(val value: Double) : HydraCalculationNode
