/*
 * Serializable delete rules, restrict, nullify or cascade, encoded by their constant names.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraDeleteRule {
    RESTRICT,
    NULLIFY,
    CASCADE,
}
