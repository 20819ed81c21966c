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

private fun playProProducts(state: State<List<StoreProduct>>): List<StoreProduct> = state.value

private fun playProLoading(state: State<Boolean>): Boolean = state.value

private fun setPlayProLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun playProUnavailable(state: State<Boolean>): Boolean = state.value

private fun setPlayProUnavailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun reloadPlayProProducts(
    scope: CoroutineScope,
    storeBilling: StoreBillingGateway,
    playProLoading: MutableState<Boolean>,
    playProProducts: MutableState<List<StoreProduct>>,
    playProUnavailable: MutableState<Boolean>,
) {
    // The work runs in the caller's scope, so cancelling that scope stops the reload.
    scope.launch {
        setPlayProLoading(playProLoading, true)
        // Only subscription ids are queried.
        when (val result = storeBilling.queryProducts(HydraProductIds.subscriptionIds)) {
            is ProductQueryResult.Available -> {
                playProProducts.setPlayProProducts(result.products)
                // An Available result with zero products still counts as unavailable, so the UI
                // treats an empty catalogue the same as a failed query.
                setPlayProUnavailable(playProUnavailable, result.products.isEmpty())
            }
            else -> {
                // Any result other than Available clears earlier products, so no list from a
                // previous load stays on screen.
                playProProducts.setPlayProProducts(emptyList())
                setPlayProUnavailable(playProUnavailable, true)
            }
        }
        // Loading is cleared only after the products and the unavailable flag are written, so
        // readers never see loading finished alongside old data.
        setPlayProLoading(playProLoading, false)
    }
}

/**
 * These helpers only read or write the value of the state they are given.
 */
private fun MutableState<AppDestination>.setDestination(value: AppDestination) { this.value = value }

private fun MutableState<List<HydraToolSummary>>.setToolList(value: List<HydraToolSummary>) { this.value = value }

private fun MutableState<String>.setSearchQuery(value: String) { this.value = value }

private fun MutableState<HydraToolSort>.setToolSort(value: HydraToolSort) { this.value = value }

private fun State<VerifiedCurrentEntitlement>.currentEntitlement(): VerifiedCurrentEntitlement = value

private fun State<Long>.readMillis(): Long = value

private fun MutableState<HydraToolSummary?>.setSelectedTool(value: HydraToolSummary?) { this.value = value }

private fun MutableState<String>.setToolFilter(value: String) { this.value = value }

private fun MutableState<HydraToolSummary?>.setPendingTool(value: HydraToolSummary?) { this.value = value }

private fun State<PublisherVerificationState>.publisherVerification(): PublisherVerificationState = value

private fun State<String>.selectedPublisher(): String = value

private fun MutableState<String>.setSelectedPublisher(value: String) { this.value = value }

private fun MutableState<List<StoreProduct>>.setPlayProProducts(value: List<StoreProduct>) { this.value = value }

private fun State<PurchaseFlowState>.purchaseFlow(): PurchaseFlowState = value

private fun State<RestoreState>.restoreFlow(): RestoreState = value
