package com.jalrofen.hydrapocket.core.monetization

/** User-facing monetization state. */
data class MonetizationUiState(
    val entitlement: EntitlementState = EntitlementState.FREE,
    val loadingProducts: Boolean = false,
    val products: List<StoreProduct> = emptyList(),
    val productsUnavailable: Boolean = false,
    val purchaseState: PurchaseFlowState = PurchaseFlowState.IDLE,
    val restoreState: RestoreState = RestoreState.IDLE,
)
