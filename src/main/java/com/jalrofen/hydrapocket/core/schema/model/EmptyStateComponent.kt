package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Empty state with a title and an optional message. */
@Serializable
@SerialName("EMPTY_STATE")
data class EmptyStateComponent(
    override val id: String,
    val title: HydraText,
    val message: HydraText? = null,
) : HydraComponent
