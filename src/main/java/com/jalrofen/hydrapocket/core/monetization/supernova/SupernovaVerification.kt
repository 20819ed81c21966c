package com.jalrofen.hydrapocket.core.monetization.supernova

/**
 * Outcome of asking the registry whether a given e-mail currently holds an
 * active gift. Three channels, mirroring the contract documented in
 * [SupernovaSubscriptionVerifier].
 */
sealed interface SupernovaVerification {
    /**
     * The registry has a record for this e-mail and it is `active`.
     * [product] is the registry's `product` field, or null when blank.
     */
    data class Active(val product: String?) : SupernovaVerification

    /**
     * No active gift exists: either the e-mail is unknown to the registry
     * (`404`) or a record exists but is not active (`{"active":false}`).
     */
    data object Inactive : SupernovaVerification

    /** The check could not be performed; see [reason]. */
    data class Error(
        val reason: SupernovaErrorReason,
        val detail: String? = null
    ) : SupernovaVerification
}
