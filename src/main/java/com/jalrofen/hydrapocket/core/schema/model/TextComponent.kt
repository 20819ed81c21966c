package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Read-only text component.
 *
 * Editable text uses [TextFieldComponent] instead.
 *
 * @property text Static text to display, if any.
 * @property field Typed field rendered as display-only text, if any.
 * @property withLabel Whether the text is shown together with a label.
 */
@SerialName("TEXT")
@Serializable
public data class TextComponent(
    override val id: String,
    val text: HydraText? = null,
    val field: HydraFieldRef? = null,
    val withLabel: Boolean = false,
) : HydraComponent
