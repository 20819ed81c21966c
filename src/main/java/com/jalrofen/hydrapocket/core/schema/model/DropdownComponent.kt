package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Choice field rendered as a dropdown. */
@Serializable
@SerialName("DROPDOWN")
data class DropdownComponent(
    override val id: String,
    val field: HydraFieldRef,
) : HydraComponent
