/*
 * Serializable component holding an id and one field reference, with serial name DATE_FIELD.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DATE_FIELD")
data class DateFieldComponent(
    override val id: String,
    val field: HydraFieldRef
) : HydraComponent
