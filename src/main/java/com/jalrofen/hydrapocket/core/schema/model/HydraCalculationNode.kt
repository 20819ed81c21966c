/*
 * Sealed serializable base for calculation expression nodes, so kotlinx.serialization encodes its
 * subtypes polymorphically.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface HydraCalculationNode
