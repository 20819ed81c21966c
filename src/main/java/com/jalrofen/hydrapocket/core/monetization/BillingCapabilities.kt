/*
 * Flags which billing features are available: purchases, restore, subscriptions and store prices.
 */
package com.jalrofen.hydrapocket.core.monetization

data class BillingCapabilities(
    val supportsPurchases: Boolean,
    val supportsRestore: Boolean,
    val supportsSubscriptions: Boolean,
    val supportsStorePrices: Boolean,
)
