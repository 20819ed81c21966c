/*
 * Pairs a module name with the names of its fields.
 */
package com.jalrofen.hydrapocket.core.creation.model

import com.jalrofen.hydrapocket.core.schema.model.HydraText

data class HydraModuleSummary(
    val name: HydraText,
    val fields: List<HydraText>,
)
