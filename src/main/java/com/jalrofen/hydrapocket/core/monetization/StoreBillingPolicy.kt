package com.jalrofen.hydrapocket.core.monetization

object StoreBillingPolicy {
    /**
     * This `when` is exhaustive, so a new StoreChannel will not compile until it gets capabilities
     * here.
     */
    fun capabilities(channel: StoreChannel): BillingCapabilities = when (channel) {
        StoreChannel.PLAY, StoreChannel.HUAWEI -> BillingCapabilities(
            supportsStoreBilling = true,
            supportsPurchaseEmailVerification = true,
            supportsSubscriptionOffers = true,
            supportsGracePeriod = true
        )
        StoreChannel.UPTODOWN -> BillingCapabilities(
            supportsStoreBilling = false,
            supportsPurchaseEmailVerification = false,
            supportsSubscriptionOffers = false,
            supportsGracePeriod = false
        )
        // DIRECT has no store billing, yet keeps email verification and offers; UPTODOWN turns
        // everything off.
        StoreChannel.DIRECT -> BillingCapabilities(
            supportsStoreBilling = false,
            supportsPurchaseEmailVerification = true,
            supportsSubscriptionOffers = true,
            supportsGracePeriod = false
        )
    }
}
