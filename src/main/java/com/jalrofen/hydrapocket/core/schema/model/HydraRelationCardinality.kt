/*
 * Serializable enum with the two cardinalities a relation can have.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraRelationCardinality {
    ONE_TO_ONE,
    ONE_TO_MANY
}
