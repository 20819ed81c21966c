/*
 * Sends the entered email to the verification gateway with surrounding whitespace trimmed, and
 * leaves the state itself unchanged.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationGateway

internal suspend fun submitSupernovaEmail(
    gateway: PublisherVerificationGateway,
    emailState: MutableState<String>,
) {
    gateway.verifyPurchaseEmail(emailState.value.trim())
}
