/*
 * A no-argument callback that launches a purchase of its fixed product in the given scope on each
 * call.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.monetization.HydraBillingCoordinator
import com.jalrofen.hydrapocket.core.monetization.StoreProduct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseLauncher(
    private val scope: CoroutineScope,
    private val coordinator: HydraBillingCoordinator,
    private val product: StoreProduct
) : () -> Unit {

    override fun invoke() {

        // invoke returns immediately, and cancelling the scope also cancels this coroutine.
        scope.launch {
            coordinator.purchase(product)
        }
    }
}
