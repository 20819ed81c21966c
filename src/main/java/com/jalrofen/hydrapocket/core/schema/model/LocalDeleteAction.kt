package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Local-only action that deletes the entity identified by [entityId].
 */
@Serializable @SerialName("LOCAL_DELETE")
data class LocalDeleteAction(
    override val id: String,
    val entityId: String,
) : HydraAction
