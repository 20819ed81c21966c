/*
 * Failure reasons carried by HydraCryptoResult.Failure in place of thrown exceptions.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

enum class HydraCryptoErrorCode {
    KEY_UNAVAILABLE,
    KEY_INVALIDATED,
    ENCRYPTION_FAILED,
    DECRYPTION_FAILED,
    AUTHENTICATION_FAILED,
}
