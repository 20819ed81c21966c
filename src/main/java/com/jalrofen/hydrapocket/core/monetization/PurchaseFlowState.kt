package com.jalrofen.hydrapocket.core.monetization

/** High-level purchase flow state consumed by UI components. */
enum class PurchaseFlowState {
    /**
     * Has fewer values than PurchaseResult, so mapping results here must merge some outcomes.
     */
    IDLE,
    LOADING,
    PENDING,
    PURCHASED,
    CANCELLED,
    ERROR
}
