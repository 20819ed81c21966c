/*
 * Holds one serializable document as an immutable record: version, id and name are required, while
 * the description and the collections of metadata, capabilities, entities, relations, screens,
 * actions and calculations default to empty.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults may be missing from the input, and by
 * default they are left out of the output.
 */
@Serializable
data class HydraDocument(
    val schemaVersion: Int,
    val id: String,
    val name: HydraText,
    val description: HydraText? = null,
    val metadata: Map<String, String> = emptyMap(),
    val capabilities: Set<HydraCapability> = emptySet(),
    val entities: List<HydraEntity> = emptyList(),
    val relations: List<HydraRelation> = emptyList(),
    val screens: List<HydraScreen> = emptyList(),
    val actions: List<HydraAction> = emptyList(),
    val calculations: List<HydraCalculation> = emptyList(),
)
