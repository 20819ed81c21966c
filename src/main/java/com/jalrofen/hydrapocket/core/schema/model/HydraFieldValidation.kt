package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/**
 * Optional limits on a field's value. Every property defaults to null, meaning no limit.
 */
@Serializable
data class HydraFieldValidation(
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val minNumber: Double? = null,
    val maxNumber: Double? = null,
    val decimalPrecision: Int? = null,
)
