/*
 * Maps the two supported base plan ids to their billing periods.
 */
package com.jalrofen.hydrapocket.core.monetization

object HydraBasePlanIds {
    const val MONTHLY = "monthly"
    const val YEARLY = "yearly"

    val supported = setOf(MONTHLY, YEARLY)

    /**
     * Matching is exact, so unknown ids or case variants such as "Monthly" give null.
     */
    fun period(basePlanId: String): ProductPeriod? = when (basePlanId) {
        MONTHLY -> ProductPeriod.MONTHLY
        YEARLY -> ProductPeriod.YEARLY
        else -> null
    }
}
