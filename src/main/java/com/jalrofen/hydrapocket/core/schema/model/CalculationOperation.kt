/*
 * Calculation node that applies an operator to a list of child nodes, serialized under the name
 * OPERATION; because operands can be any node type, calculations nest as trees.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("OPERATION")
public data class CalculationOperation(
    val operation: HydraCalculationOperator,
    val operands: List<HydraCalculationNode>,
) : HydraCalculationNode
