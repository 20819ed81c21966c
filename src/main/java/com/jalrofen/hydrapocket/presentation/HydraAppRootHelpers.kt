/*
 * Exposes Compose state holders through small read and write helpers, and refreshes the
 * subscription product listing. reloadProducts launches a coroutine in the caller's scope. It
 * raises the loading flag, queries store billing for the subscription ids, then writes the product
 * list and the unavailable flag together before lowering loading. Screens read the results back
 * through productsOf, isLoading and isUnavailable, so all of them share the same three
 * MutableState objects.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.monetization.HydraProductIds
import com.jalrofen.hydrapocket.core.monetization.ProductQueryResult
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationState
import com.jalrofen.hydrapocket.core.monetization.PurchaseFlowState
import com.jalrofen.hydrapocket.core.monetization.RestoreState
import com.jalrofen.hydrapocket.core.monetization.StoreBillingGateway
import com.jalrofen.hydrapocket.core.monetization.StoreProduct
import com.jalrofen.hydrapocket.core.monetization.VerifiedCurrentEntitlement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Readers take the read-only State type, so callers can hand out views that cannot be written
 * through these helpers.
 */
internal fun productsOf(state: State<List<StoreProduct>>): List<StoreProduct> = state.value

internal fun isLoading(state: State<Boolean>): Boolean = state.value

private fun setPlayProLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun isUnavailable(state: State<Boolean>): Boolean = state.value

private fun setPlayProUnavailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns at once; the query and every state write happen later in the launched coroutine, so
 * callers must observe the states, not rely on them after this call.
 */
internal fun reloadProducts(
    scope: CoroutineScope,
    storeBilling: StoreBillingGateway,
    playProLoading: MutableState<Boolean>,
    playProProducts: MutableState<List<StoreProduct>>,
    playProUnavailable: MutableState<Boolean>,
) {
    scope.launch {
        // Set before the query so observers can show progress for its whole duration.
        setPlayProLoading(playProLoading, true)
        when (val result = storeBilling.queryProducts(HydraProductIds.subscriptionIds)) {
            is ProductQueryResult.Available -> {
                playProProducts.setPlayProProducts(result.products)
                // An available result with zero products still counts as unavailable, e.g. an
                // empty list gives unavailable = true.
                setPlayProUnavailable(playProUnavailable, result.products.isEmpty())
            }
            else -> {
                // Any non-available result clears earlier products, so an old list is never shown
                // next to the unavailable flag.
                playProProducts.setPlayProProducts(emptyList())
                setPlayProUnavailable(playProUnavailable, true)
            }
        }
        // Cleared only after both products and availability are written, so observers seeing
        // loading end read a consistent pair.
        setPlayProLoading(playProLoading, false)
    }
}

private fun MutableState<AppDestination>.setDestination(value: AppDestination) { this.value = value }

private fun MutableState<List<HydraToolSummary>>.setToolList(value: List<HydraToolSummary>) { this.value = value }

private fun MutableState<String>.setSearchQuery(value: String) { this.value = value }

private fun MutableState<HydraToolSort>.setToolSort(value: HydraToolSort) { this.value = value }

private fun State<VerifiedCurrentEntitlement>.currentEntitlement(): VerifiedCurrentEntitlement = value

private fun State<Long>.readMillis(): Long = value

private fun MutableState<HydraToolSummary?>.setSelectedTool(value: HydraToolSummary?) { this.value = value }

private fun MutableState<String>.setToolFilter(value: String) { this.value = value }

private fun MutableState<HydraToolSummary?>.setPendingTool(value: HydraToolSummary?) { this.value = value }

internal fun verificationStateOf(state: State<PublisherVerificationState>): PublisherVerificationState = state.value

internal fun linkedEmailOf(state: State<String?>): String? = state.value

/**
 * Writes the given value as is, with no trimming or validation.
 */
internal fun setEmail(state: MutableState<String>, value: String) { state.value = value }

private fun MutableState<List<StoreProduct>>.setPlayProProducts(value: List<StoreProduct>) { this.value = value }

internal fun purchaseFlowStateOf(state: State<PurchaseFlowState>): PurchaseFlowState = state.value

internal fun restoreStateOf(state: State<RestoreState>): RestoreState = state.value
