/*
 * Has the same fields as NumberFieldComponent, so in encoded data only its serial name
 * PROGRESS_BAR tells the two apart.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("PROGRESS_BAR")
@Serializable
data class ProgressBarComponent(
    override val id: String,
    val field: HydraFieldRef,
) : HydraComponent
