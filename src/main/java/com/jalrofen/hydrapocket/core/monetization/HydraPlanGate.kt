/*
 * Purchase and restore capabilities are first checked against the channel's billing policy. Free
 * products are then allowed outright, and everything else is allowed only when the entitlement is
 * PRO_ACTIVE and its source snapshot grants Pro for this channel.
 */
package com.jalrofen.hydrapocket.core.monetization

/**
 * Fail-closed gate: anything not verified as paid for the channel requires Pro.
 */
object HydraPlanGate {
  fun decide(
    entitlement: VerifiedCurrentEntitlement,
    capability: MonetizationCapability,
    channel: StoreChannel,
  ): PlanGateDecision {
    val policy = StoreBillingPolicy.capabilities(channel)
    if (
      capability == MonetizationCapability.PURCHASE_UPGRADE &&
      !policy.supportsPurchases
    ) {
      return PlanGateDecision.UNAVAILABLE_IN_CHANNEL
    }
    if (
      capability == MonetizationCapability.RESTORE_PURCHASES &&
      !policy.supportsRestore
    ) {
      return PlanGateDecision.UNAVAILABLE_IN_CHANNEL
    }
    if (capability == MonetizationCapability.EXISTING_FREE_PRODUCT) {
      return PlanGateDecision.ALLOW
    }
    // Rechecking the source means a PRO_ACTIVE state derived for another channel is not honoured
    // here.
    val paid = entitlement.effectiveState == EntitlementState.PRO_ACTIVE &&
      entitlement.source.grantsProFor(channel)
    return if (paid) PlanGateDecision.ALLOW else PlanGateDecision.REQUIRES_PRO
  }
}
