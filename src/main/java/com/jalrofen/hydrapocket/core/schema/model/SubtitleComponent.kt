package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A secondary static or bound text line. */
@Serializable
@SerialName("SUBTITLE")
data class SubtitleComponent(
    override val id: String,
    val text: HydraText? = null,
    val field: HydraFieldRef? = null,
) : HydraComponent
