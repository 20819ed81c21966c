/*
 * Classifies blueprints and creation modes as free or Pro by membership in fixed sets, then hands
 * the decision to HydraPlanGate for the given entitlement and channel. Anything not listed counts
 * as a Pro feature, so new ids or modes are locked by default.
 */
package com.jalrofen.hydrapocket.core.monetization

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode

object HydraFreeTierPolicy {
  val FREE_BLUEPRINT_IDS: Set<String> = setOf("simple_task_list", "expense_tracker")

  val FREE_CREATION_MODES: Set<HydraCreationMode> = setOf(
    HydraCreationMode.TEMPLATE,
    HydraCreationMode.EXAMPLE,
  )

  /**
   * Example: "expense_tracker" maps to EXISTING_FREE_PRODUCT, which the gate always allows; any
   * other id needs verified Pro.
   */
  fun capabilityForBlueprint(blueprintId: String): MonetizationCapability =
    if (blueprintId in FREE_BLUEPRINT_IDS) MonetizationCapability.EXISTING_FREE_PRODUCT
    else MonetizationCapability.DRAFT_PRO_FEATURE

  fun capabilityForCreationMode(mode: HydraCreationMode): MonetizationCapability =
    if (mode in FREE_CREATION_MODES) MonetizationCapability.EXISTING_FREE_PRODUCT
    else MonetizationCapability.DRAFT_PRO_FEATURE

  fun blueprintDecision(
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    blueprintId: String,
  ): PlanGateDecision = HydraPlanGate.decide(
    entitlement = entitlement,
    capability = capabilityForBlueprint(blueprintId),
    channel = channel,
  )

  fun creationModeDecision(
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    mode: HydraCreationMode,
  ): PlanGateDecision = HydraPlanGate.decide(
    entitlement = entitlement,
    capability = capabilityForCreationMode(mode),
    channel = channel,
  )

  /** Any decision other than [PlanGateDecision.ALLOW] counts as locked. */
  fun isLocked(decision: PlanGateDecision): Boolean = decision != PlanGateDecision.ALLOW
}
