/*
 * A schema component serialized under the tag BUTTON; unlike the badge, its label and action id
 * are required.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BUTTON")
data class ButtonComponent(
    override val id: String,
    val label: HydraText,
    val actionId: String
) : HydraComponent
