/*
 * A schema component serialized under the type tag BADGE; its text and field reference both
 * default to null.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BADGE")
data class BadgeComponent(
    override val id: String,
    val text: HydraText? = null,
    val field: HydraFieldRef? = null
) : HydraComponent
