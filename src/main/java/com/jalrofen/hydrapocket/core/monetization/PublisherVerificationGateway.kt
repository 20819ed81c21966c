package com.jalrofen.hydrapocket.core.monetization

import kotlinx.coroutines.flow.StateFlow

/** User-facing control for linking a purchase email. */
interface PublisherVerificationGateway {
    val linkedEmail: StateFlow<String?>
    val verification: StateFlow<PublisherVerificationState>

    /**
     * Returns nothing; the outcome arrives through verification instead.
     */
    suspend fun verifyPurchaseEmail(email: String)
    suspend fun unlinkPurchaseEmail()
}
