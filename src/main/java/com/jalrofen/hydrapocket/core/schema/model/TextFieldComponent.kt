package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Editable text-entry component.
 *
 * @property field Typed field updated by this editable text input.
 */
@SerialName("TEXT_FIELD")
@Serializable
public data class TextFieldComponent(
    override val id: String,
    val field: HydraFieldRef,
) : HydraComponent
