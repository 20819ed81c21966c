package com.jalrofen.hydrapocket.core.library

import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import kotlinx.serialization.Serializable

/**
 * Body of one tool as stored.
 *
 * [description] and [blueprintOrigin] are optional and default to null when
 * absent from the serialized form.
 */
@Serializable
data class HydraToolPayload(
    val toolId: String,
    val documentId: String,
    val title: String,
    val description: String? = null,
    val blueprintOrigin: String? = null,
    val document: HydraDocument,
)
