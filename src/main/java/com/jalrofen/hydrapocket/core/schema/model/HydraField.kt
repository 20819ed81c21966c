/*
 * Serializable definition of one schema field: identifier, label and type, plus an optional
 * default value, validation, choice options and display settings.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input; kotlinx.serialization then fills in false,
 * null, an empty list or a default display.
 */
@Serializable
data class HydraField(
    val id: String,
    val label: HydraText,
    val type: HydraFieldType,
    val required: Boolean = false,
    val defaultValue: HydraValue? = null,
    val validation: HydraFieldValidation? = null,
    val options: List<HydraEnumOption> = emptyList(),
    val display: HydraFieldDisplay = HydraFieldDisplay()
)
