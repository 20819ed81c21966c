/*
 * Serializable record holding a version number plus field values keyed by string.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import kotlinx.serialization.Serializable

@Serializable
data class PersistedRecordPayload(
    val version: Int,
    val fields: Map<String, PersistedFieldValue>,
)
