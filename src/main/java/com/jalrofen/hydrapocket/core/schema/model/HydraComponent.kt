/*
 * Sealed serializable base for components; every implementation must expose a string id.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface HydraComponent {
    val id: String
}
