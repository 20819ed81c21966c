/*
 * Holds one store product's plan, period and display price, with optional currency, billing and
 * offer fields.
 */
package com.jalrofen.hydrapocket.core.monetization

data class StoreProduct(
    val productId: String,
    val basePlanId: String,
    val period: ProductPeriod,
    val localizedPrice: String,
    val priceCurrencyCode: String? = null,
    val billingPeriod: String? = null,
    val offerReference: String? = null,
)
