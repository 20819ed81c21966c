/*
 * Serializable HydraComponent under serial name INFO_BOX, with a required message and an optional
 * title defaulting to null.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("INFO_BOX")
data class InfoBoxComponent(
    override val id: String,
    val title: HydraText? = null,
    val message: HydraText,
) : HydraComponent
