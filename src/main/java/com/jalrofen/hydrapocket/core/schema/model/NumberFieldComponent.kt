/*
 * Serializable component bound to a HydraFieldRef, encoded under the serial name NUMBER_FIELD.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("NUMBER_FIELD")
@Serializable
data class NumberFieldComponent(
    override val id: String,
    val field: HydraFieldRef,
) : HydraComponent
