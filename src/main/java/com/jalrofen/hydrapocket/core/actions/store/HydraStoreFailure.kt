/*
 * Lists the reasons a store operation can fail, carried by HydraStoreResult.Failure; the in-memory
 * store uses only INVALID_ID, DUPLICATE_ID, LIMIT_EXCEEDED, ACCESS_DENIED and NOT_FOUND.
 */
package com.jalrofen.hydrapocket.core.actions.store

enum class HydraStoreFailure {
    NOT_FOUND,
    ACCESS_DENIED,
    DUPLICATE_ID,
    LIMIT_EXCEEDED,
    INVALID_ID,
    STORE_OPEN_FAILED,
    STORE_READ_FAILED,
    STORE_WRITE_FAILED,
    STORE_DELETE_FAILED,
    CRYPTO_KEY_UNAVAILABLE,
    CRYPTO_KEY_INVALIDATED,
    CRYPTO_ENCRYPTION_FAILED,
    CRYPTO_DECRYPTION_FAILED,
    CRYPTO_AUTHENTICATION_FAILED,
    PERSISTED_PAYLOAD_UNSUPPORTED,
    PERSISTED_PAYLOAD_CORRUPT,
    MIGRATION_REQUIRED,
    DATABASE_FAILURE_INTERNAL,
}
