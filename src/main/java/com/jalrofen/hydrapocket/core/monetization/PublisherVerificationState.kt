/*
 * Lists the eight states a purchase-email verification can report.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class PublisherVerificationState {
    NOT_LINKED,
    CHECKING,
    ACTIVE,
    INACTIVE,
    INVALID_EMAIL,
    OFFLINE,
    ERROR,
    UNLINKED
}
