/*
 * Pairs an effective entitlement state with the snapshot it was derived from.
 */
package com.jalrofen.hydrapocket.core.monetization

data class VerifiedCurrentEntitlement(
    val effectiveState: EntitlementState,
    val source: EntitlementSnapshot,
)
