/*
 * Serializable field value pairing a type tag with nullable text, integer, decimal and boolean
 * slots.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import kotlinx.serialization.Serializable

@Serializable
data class PersistedFieldValue(
    val type: PersistedValueType,
    val text: String? = null,
    val integer: Long? = null,
    val decimal: Double? = null,
    val boolean: Boolean? = null,
)
