package com.jalrofen.hydrapocket.core.creation.blueprint

import com.jalrofen.hydrapocket.core.creation.model.HydraBlueprintDifficulty
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId
import com.jalrofen.hydrapocket.core.schema.model.HydraText

/**
 * A versioned template that selects default and optional modules by [HydraModuleId].
 */
public data class HydraBlueprint(
    val id: String,
    val version: Int,
    val name: HydraText,
    val description: HydraText,
    val difficulty: HydraBlueprintDifficulty,
    val defaultModules: Set<HydraModuleId>,
    val optionalModules: Set<HydraModuleId> = emptySet(),
)
