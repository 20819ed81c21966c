package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/**
 * Localised text: an optional [literal], per-locale [localizations] and an
 * optional [fallbackLocale].
 */
@Serializable
data class HydraText(
    val literal: String? = null,
    val localizations: Map<String, String> = emptyMap(),
    val fallbackLocale: String? = null,
)
