package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/** A typed value: boolean, decimal, integer or text. */
@Serializable
sealed interface HydraValue
