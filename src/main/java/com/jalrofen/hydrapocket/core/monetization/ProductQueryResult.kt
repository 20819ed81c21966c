/*
 * Models a product query outcome as a product list, an error with an optional reason, or a
 * data-free Unavailable singleton.
 */
package com.jalrofen.hydrapocket.core.monetization

sealed interface ProductQueryResult {
    data class Available(val products: List<StoreProduct>) : ProductQueryResult
    data class Error(val reason: String? = null) : ProductQueryResult
    data object Unavailable : ProductQueryResult
}
