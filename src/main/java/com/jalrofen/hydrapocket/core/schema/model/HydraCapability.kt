/*
 * Serializable set of capability flags; the default encoding uses constant names, so renaming a
 * constant breaks previously stored values.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraCapability {
    DATA,
    RELATIONS,
    MULTI_SCREEN,
    FILTERS,
    SORTING,
    CALCULATIONS,
    DASHBOARD,
}
