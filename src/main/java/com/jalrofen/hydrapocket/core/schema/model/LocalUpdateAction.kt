/*
 * Uses "LOCAL_UPDATE" as its discriminator, so changing that name breaks decoding of stored or
 * sent actions.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LOCAL_UPDATE")
data class LocalUpdateAction(
    override val id: String,
    val entityId: String
) : HydraAction
