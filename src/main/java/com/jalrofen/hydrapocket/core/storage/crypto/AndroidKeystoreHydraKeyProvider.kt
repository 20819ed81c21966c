/*
 * Keeps one AES-256 GCM key in the Android Keystore under a fixed alias. Encryption loads the key
 * or generates it on first use, while decryption only loads it. A missing key on decryption is
 * therefore reported as KEY_UNAVAILABLE instead of being replaced by a new key that cannot open
 * old data. Keystore and provider exceptions are turned into KEY_UNAVAILABLE.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreHydraKeyProvider : HydraSecretKeyProvider {
    override fun keyForEncryption(): HydraCryptoResult<SecretKey> {
        return loadExistingKey() ?: createKey()
    }

    override fun keyForDecryption(): HydraCryptoResult<SecretKey> {
        return loadExistingKey()
            ?: HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
    }

    /**
     * Returns null only when no entry exists under the alias, letting each caller decide whether
     * to create one.
     */
    private fun loadExistingKey(): HydraCryptoResult<SecretKey>? = try {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
            load(null)
        }
        val entry = keyStore.getKey(KEY_ALIAS, null)
        if (entry == null) {
            null
        } else if (entry is SecretKey) {
            HydraCryptoResult.Success(entry)
        } else {
            HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
        }
    } catch (_: GeneralSecurityException) {
        HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
    } catch (_: ProviderException) {
        HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
    }

    private fun createKey(): HydraCryptoResult<SecretKey> = try {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
        // These settings match the cipher's AES/GCM/NoPadding transformation, and randomized
        // encryption forbids caller-chosen nonces, so encryption must use the one the cipher
        // generates.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )

        HydraCryptoResult.Success(keyGenerator.generateKey())
    } catch (_: GeneralSecurityException) {
        HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
    } catch (_: ProviderException) {
        HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_UNAVAILABLE)
    }

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        /**
         * Changing this alias orphans stored ciphertext, since decryption would find no key under
         * the new name.
         */
        const val KEY_ALIAS = "com.jalrofen.hydrapocket.record_payload.v1"
    }
}
