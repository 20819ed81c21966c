/*
 * Carries an action id and a target entityId, and is tagged "LOCAL_READ" when serialized
 * polymorphically as a HydraAction.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LOCAL_READ")
data class LocalReadAction(
    override val id: String,
    val entityId: String
) : HydraAction
