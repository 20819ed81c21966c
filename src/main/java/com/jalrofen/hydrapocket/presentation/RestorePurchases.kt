/*
 * Suspending wrapper that asks the billing coordinator to restore purchases.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.monetization.HydraBillingCoordinator

internal suspend fun restorePurchases(coordinator: HydraBillingCoordinator) {
    coordinator.restore()
}
