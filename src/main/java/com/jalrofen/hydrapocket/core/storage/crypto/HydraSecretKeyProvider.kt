/*
 * Supplies the cipher key, with separate calls for encryption and decryption.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

import javax.crypto.SecretKey

interface HydraSecretKeyProvider {
    fun keyForEncryption(): HydraCryptoResult<SecretKey>

    fun keyForDecryption(): HydraCryptoResult<SecretKey>
}
