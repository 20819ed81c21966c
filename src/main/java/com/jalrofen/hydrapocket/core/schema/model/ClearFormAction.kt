/*
 * Describes a serializable action, encoded under the serial name CLEAR_FORM, that carries an
 * entityId beside its own id.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CLEAR_FORM")
data class ClearFormAction(
    override val id: String,
    val entityId: String
) : HydraAction
