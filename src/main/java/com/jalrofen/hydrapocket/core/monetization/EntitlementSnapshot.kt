/*
 * Holds one entitlement reading and decides whether it unlocks Pro. Companion factories build the
 * unknown and channel-policy free starting states.
 */
package com.jalrofen.hydrapocket.core.monetization

data class EntitlementSnapshot(
    val state: EntitlementState,
    val channel: StoreChannel,
    val authority: EntitlementAuthority,
    val isCurrent: Boolean,
    val verifiedAtEpochMs: Long? = null,
) {
    /**
     * Pro requires all five checks. A cache-decoded snapshot fails because it is never current,
     * and any snapshot without a verification time also fails.
     */
    fun grantsProFor(expectedChannel: StoreChannel): Boolean =
        state == EntitlementState.PRO_ACTIVE &&
            channel == expectedChannel &&
            authority == expectedChannel.expectedAuthority() &&
            isCurrent &&
            verifiedAtEpochMs != null

    companion object {
        /**
         * It has no verification time and is not current, so it never grants Pro.
         */
        fun unknown(channel: StoreChannel): EntitlementSnapshot =
            EntitlementSnapshot(
                state = EntitlementState.UNKNOWN,
                channel = channel,
                authority = EntitlementAuthority.NONE,
                isCurrent = false,
            )

        /**
         * It is current and policy-backed but FREE, so it never grants Pro either.
         */
        fun freeByChannelPolicy(channel: StoreChannel): EntitlementSnapshot =
            EntitlementSnapshot(
                state = EntitlementState.FREE,
                channel = channel,
                authority = EntitlementAuthority.CHANNEL_POLICY,
                isCurrent = true,
            )
    }
}
