package com.jalrofen.hydrapocket.core.library

/** Closed set of library failure reasons; carries no further data. */
enum class HydraToolLibraryFailure {
    NOT_FOUND,
    DUPLICATE_ID,
    INVALID_TOOL,
    ENCRYPTION_FAILED,
    /**
     * Decryption, authentication and corrupt payload are separate entries, so these outcomes stay
     * distinguishable.
     */
    DECRYPTION_FAILED,
    AUTHENTICATION_FAILED,
    CORRUPT_PAYLOAD,
    REVALIDATION_FAILED,
    DATABASE_FAILURE,
}
