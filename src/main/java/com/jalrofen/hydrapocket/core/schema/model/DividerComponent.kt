package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Visual section separator. */
@Serializable
@SerialName("DIVIDER")
data class DividerComponent(
    override val id: String,
) : HydraComponent
