package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/** Filter predicate applied to a field. */
@Serializable
data class HydraFilter(
    val id: String,
    val field: HydraFieldRef,
    val operator: HydraFilterOperator,
    val value: HydraValue? = null,
)
