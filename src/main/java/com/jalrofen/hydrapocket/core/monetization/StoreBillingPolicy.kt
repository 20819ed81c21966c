/*
 * Maps each distribution channel to a fixed set of four billing flags; the when covers every
 * channel, so adding a channel needs a new branch here.
 */
package com.jalrofen.hydrapocket.core.monetization

object StoreBillingPolicy {
    fun capabilities(channel: StoreChannel): BillingCapabilities = when (channel) {
        // Play and Huawei enable all four capabilities.
        StoreChannel.PLAY, StoreChannel.HUAWEI -> BillingCapabilities(
            supportsPurchases = true,
            supportsRestore = true,
            supportsSubscriptions = true,
            supportsStorePrices = true
        )
        // Uptodown disables every capability.
        StoreChannel.UPTODOWN -> BillingCapabilities(
            supportsPurchases = false,
            supportsRestore = false,
            supportsSubscriptions = false,
            supportsStorePrices = false
        )
        // Direct builds may restore and hold subscriptions but cannot buy or show store prices.
        StoreChannel.DIRECT -> BillingCapabilities(
            supportsPurchases = false,
            supportsRestore = true,
            supportsSubscriptions = true,
            supportsStorePrices = false
        )
    }
}
