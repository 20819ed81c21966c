/*
 * Groups a named list of proposed fields under a HydraModuleId, the key that HydraBlueprint's
 * default and optional module sets refer to.
 */
package com.jalrofen.hydrapocket.core.creation.blueprint

import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId
import com.jalrofen.hydrapocket.core.schema.model.HydraText

public data class HydraBlueprintModule(
    val id: HydraModuleId,
    val name: HydraText,
    val fields: List<HydraFieldProposal>,
)
