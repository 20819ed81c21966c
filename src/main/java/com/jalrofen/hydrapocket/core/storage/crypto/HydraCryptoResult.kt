/*
 * Crypto call outcome; Failure uses Nothing so one instance fits any T.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

sealed interface HydraCryptoResult<out T> {
    data class Success<T>(val value: T) : HydraCryptoResult<T>

    data class Failure(val code: HydraCryptoErrorCode) : HydraCryptoResult<Nothing>
}
