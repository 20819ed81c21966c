/*
 * Two-value serializable sort order, encoded by kotlinx.serialization under each constant name.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraSortDirection { ASC, DESC }
