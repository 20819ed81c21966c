/*
 * Gated actions that HydraPlanGate turns into a PlanGateDecision.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class MonetizationCapability {
  EXISTING_FREE_PRODUCT,
  DRAFT_PRO_FEATURE,
  PURCHASE_UPGRADE,
  RESTORE_PURCHASES,
}
