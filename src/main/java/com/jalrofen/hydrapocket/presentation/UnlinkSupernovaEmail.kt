/*
 * Unlinks the purchase email at the gateway, then clears the local email field.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationGateway

internal suspend fun unlinkSupernovaEmail(
    gateway: PublisherVerificationGateway,
    emailState: MutableState<String>,
) {
    gateway.unlinkPurchaseEmail()
    // Not reached if the gateway call throws.
    emailState.value = ""
}
