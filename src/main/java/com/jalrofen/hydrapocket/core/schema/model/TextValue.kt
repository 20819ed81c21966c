package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plain textual value.
 *
 * @property value The text.
 */
@SerialName("TEXT")
@Serializable
public data class TextValue(val value: String) : HydraValue
