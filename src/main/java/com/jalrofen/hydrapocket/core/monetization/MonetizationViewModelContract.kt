/*
 * UI operations are suspend calls that return nothing, so their outcomes reach callers only
 * through the state flow.
 */
package com.jalrofen.hydrapocket.core.monetization

import kotlinx.coroutines.flow.StateFlow

/** UI-facing monetization operations. */
interface MonetizationViewModelContract {
    val state: StateFlow<MonetizationUiState>

    suspend fun loadProducts()

    suspend fun purchase(productId: String)

    suspend fun restore()
}
