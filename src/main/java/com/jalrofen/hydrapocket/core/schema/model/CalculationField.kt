/*
 * Calculation node that points to a field through a HydraFieldRef, serialized under the name
 * FIELD.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FIELD")
public data class CalculationField(val field: HydraFieldRef) : HydraCalculationNode
