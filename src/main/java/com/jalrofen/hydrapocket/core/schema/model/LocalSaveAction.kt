/*
 * Has the same fields as the read action, but its serial name "LOCAL_SAVE" lets decoding choose
 * this class instead.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LOCAL_SAVE")
data class LocalSaveAction(
    override val id: String,
    val entityId: String
) : HydraAction
