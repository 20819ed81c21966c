/*
 * Closes the entitlement repository when the Compose effect that returned this object leaves
 * composition or restarts.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.DisposableEffectResult

import com.jalrofen.hydrapocket.core.monetization.HydraEntitlementRepository

class HydraEntitlementDisposable(
    private val repository: HydraEntitlementRepository
) : DisposableEffectResult {

    override fun dispose() {

        repository.close()
    }
}
