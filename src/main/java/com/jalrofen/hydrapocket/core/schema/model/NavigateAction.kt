/*
 * Serializable action that carries the target screenId and is encoded under the serial name
 * NAVIGATE.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("NAVIGATE")
@Serializable
data class NavigateAction(
    override val id: String,
    val screenId: String,
) : HydraAction
