/*
 * Sealed serializable base for actions, so kotlinx selects each subtype by its serial name.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface HydraAction {
    /**
     * Every subtype must supply an id.
     */
    val id: String
}
