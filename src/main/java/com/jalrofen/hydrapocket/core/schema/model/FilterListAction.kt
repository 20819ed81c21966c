/*
 * Serializable HydraAction holding an id, a screenId and a list of filterIds.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * FILTER_LIST tags this subtype when a HydraAction is encoded.
 */
@SerialName("FILTER_LIST")
@Serializable
data class FilterListAction(
    override val id: String,
    val screenId: String,
    val filterIds: List<String>,
) : HydraAction
