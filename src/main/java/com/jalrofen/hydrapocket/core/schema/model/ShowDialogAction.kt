/*
 * Serializable HydraAction holding a dialog title and message as HydraText.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name identifies the class in polymorphic HydraAction data.
 */
@SerialName("SHOW_DIALOG")
@Serializable
data class ShowDialogAction(override val id: String, val title: HydraText, val message: HydraText) : HydraAction
