/*
 * Declares the title component, which is serialized under the "TITLE" discriminator and has
 * optional text and an optional field reference.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("TITLE")
public data class TitleComponent(
    override val id: String,
    val text: HydraText? = null,
    val field: HydraFieldRef? = null,
) : HydraComponent
