/*
 * Serializable record that pairs a calculation id with its root expression node.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraCalculation(
    val id: String,
    val expression: HydraCalculationNode,
)
