/*
 * Serializable HydraAction naming a target screen id and an ordered list of sort ids.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name identifies the class in polymorphic HydraAction data.
 */
@SerialName("SORT_LIST")
@Serializable
data class SortListAction(override val id: String, val screenId: String, val sortIds: List<String>) : HydraAction
