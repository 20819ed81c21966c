/*
 * Serializable record that links a source entity to a target entity by their id strings.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
data class HydraRelation(
    val id: String,
    val sourceEntityId: String,
    val targetEntityId: String,
    val cardinality: HydraRelationCardinality,
    val deleteRule: HydraDeleteRule = HydraDeleteRule.RESTRICT
)
