/*
 * Serializable value that wraps a single Double, with serial name DECIMAL.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DECIMAL")
data class DecimalValue(val value: Double) : HydraValue
