/*
 * Checks which creation modes and blueprint ids the free-tier policy leaves unlocked for a given
 * entitlement. Each case builds a VerifiedCurrentEntitlement from an effective state plus a
 * snapshot. It then asks the policy for a decision on each mode or id on the direct channel and
 * keeps whatever isLocked does not reject. A free entitlement, and every Pro claim that fails any
 * one snapshot condition, must come out with the same free set; only a fully matching snapshot
 * unlocks everything.
 */
package com.jalrofen.hydrapocket.core.monetization

import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HydraFreeTierPolicyTest {
    private val channel = StoreChannel.DIRECT
    /**
     * Every registry blueprint id. The helpers below also add an empty id, which the free case
     * expects locked and the paid case expects unlocked.
     */
    private val allIds = HydraBlueprintRegistry.blueprints.map { it.id }

    private fun entitlement(effective: EntitlementState, source: EntitlementSnapshot) = VerifiedCurrentEntitlement(effective, source)

    /**
     * The defaults describe a snapshot that passes every check, so each case below overrides one
     * argument to break it.
     */
    private fun verified(
        state: EntitlementState = EntitlementState.PRO_ACTIVE,
        snapshotChannel: StoreChannel = channel,
        authority: EntitlementAuthority = EntitlementAuthority.VERIFIED_PUBLISHER,
        isCurrent: Boolean = true,
        verifiedAt: Long? = 1L,
    ) = EntitlementSnapshot(state, snapshotChannel, authority, isCurrent, verifiedAt)

    private fun unlockedModes(e: VerifiedCurrentEntitlement) =
        HydraCreationMode.entries.filterNot { HydraFreeTierPolicy.isLocked(HydraFreeTierPolicy.creationModeDecision(e, channel, it)) }.toSet()

    private fun unlockedBlueprints(e: VerifiedCurrentEntitlement) =
        (allIds + "").filterNot { HydraFreeTierPolicy.isLocked(HydraFreeTierPolicy.blueprintDecision(e, channel, it)) }.toSet()

    @Test
    fun freeUserGetsTemplateAndExampleModesAndTheTwoFreeBlueprints() {
        val free = entitlement(EntitlementState.FREE, EntitlementSnapshot.freeByChannelPolicy(channel))
        assertEquals(setOf(HydraCreationMode.TEMPLATE, HydraCreationMode.EXAMPLE), unlockedModes(free))
        assertEquals(setOf("simple_task_list", "expense_tracker"), unlockedBlueprints(free))
        assertEquals(
            PlanGateDecision.REQUIRES_PRO,
            HydraFreeTierPolicy.creationModeDecision(free, channel, HydraCreationMode.NATURAL_LANGUAGE),
        )
    }

    @Test
    fun onlyACurrentVerifiedProForThisChannelUnlocksTheRest() {
        val paid = entitlement(EntitlementState.PRO_ACTIVE, verified())
        assertEquals(HydraCreationMode.entries.toSet(), unlockedModes(paid))
        assertEquals((allIds + "").toSet(), unlockedBlueprints(paid))

        // Each entry keeps the effective state at Pro but fails one condition: wrong channel,
        // channel-policy authority, no verification time, a snapshot state of FREE, or an expired
        // effective state. The first entry fails two, being both stale and from an unverified
        // cache.
        val notReallyPaid = listOf(
            entitlement(EntitlementState.PRO_ACTIVE, verified(isCurrent = false, authority = EntitlementAuthority.UNVERIFIED_CACHE)),
            entitlement(EntitlementState.PRO_ACTIVE, verified(snapshotChannel = StoreChannel.PLAY)),
            entitlement(EntitlementState.PRO_ACTIVE, verified(authority = EntitlementAuthority.CHANNEL_POLICY)),
            entitlement(EntitlementState.PRO_ACTIVE, verified(verifiedAt = null)),
            entitlement(EntitlementState.PRO_ACTIVE, verified(state = EntitlementState.FREE)),
            entitlement(EntitlementState.PRO_EXPIRED, verified()),
        )
        notReallyPaid.forEach {
            // The entitlement's text is the assertion message, so a failure names the case that
            // leaked access.
            assertEquals(it.toString(), setOf(HydraCreationMode.TEMPLATE, HydraCreationMode.EXAMPLE), unlockedModes(it))
            assertEquals(it.toString(), setOf("simple_task_list", "expense_tracker"), unlockedBlueprints(it))
        }
        // A channel refusal counts as locked too, not only REQUIRES_PRO.
        assertTrue(HydraFreeTierPolicy.isLocked(PlanGateDecision.UNAVAILABLE_IN_CHANNEL))
    }
}
