/*
 * Encrypts and decrypts payloads bound to aad; decrypt needs the same aad that encrypt was given.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

interface HydraPayloadCipher {
    fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): HydraCryptoResult<HydraEncryptedPayload>

    fun decrypt(
        payload: HydraEncryptedPayload,
        aad: ByteArray,
    ): HydraCryptoResult<ByteArray>
}
