/*
 * Abstracts one store's billing by exposing its channel, its capability flags and an observable
 * entitlement snapshot, plus suspend calls to initialize, query products, purchase, restore,
 * refresh, acknowledge and disconnect.
 */
package com.jalrofen.hydrapocket.core.monetization

import kotlinx.coroutines.flow.StateFlow

interface StoreBillingGateway {
    val channel: StoreChannel
    val capabilities: BillingCapabilities
    val entitlement: StateFlow<EntitlementSnapshot>

    suspend fun initialize(): Boolean
    suspend fun queryProducts(
        productIds: Set<String> = HydraProductIds.subscriptionIds,
    ): ProductQueryResult

    /**
     * The product overload just forwards the product's ID to the String overload.
     */
    suspend fun purchase(product: StoreProduct): PurchaseResult = purchase(product.productId)

    suspend fun purchase(productId: String): PurchaseResult
    suspend fun restore(): RestoreResult
    suspend fun refreshEntitlement(): EntitlementSnapshot
    suspend fun acknowledgeIfRequired(): Boolean
    fun disconnect()
}
