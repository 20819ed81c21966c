package com.jalrofen.hydrapocket.core.monetization

/** Result of a plan gate check. */
enum class PlanGateDecision {
    ALLOW,
    REQUIRES_PRO,
    /**
     * Kept apart from REQUIRES_PRO, so callers can tell the two refusals apart.
     */
    UNAVAILABLE_IN_CHANNEL
}
