package com.jalrofen.hydrapocket.core.creation.model

/** A module's enabled state and proposed fields in the creation flow. */
data class HydraModuleSelection(
    val id: HydraModuleId,
    val enabled: Boolean,
    val fields: List<HydraFieldProposal>,
)
