/*
 * Enumerates the ten outcomes a single purchase attempt can return.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class PurchaseResult {
    SUCCESS, PENDING, USER_CANCELLED, ALREADY_OWNED, NOT_AVAILABLE, NETWORK_ERROR, STORE_ERROR, INVALID_PURCHASE, UNKNOWN_ERROR, OPERATION_IN_PROGRESS
}
