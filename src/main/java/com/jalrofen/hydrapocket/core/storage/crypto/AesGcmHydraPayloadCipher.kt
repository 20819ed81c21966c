/*
 * Encrypts and decrypts byte payloads with AES-GCM, fetching a key from a HydraSecretKeyProvider
 * on every call. Encryption lets the cipher pick a fresh 12-byte nonce and returns it with the
 * ciphertext. Decryption rebuilds the GCM parameters from that nonce and checks the tag against
 * the same aad. Key lookup failures pass straight through, and crypto exceptions become
 * HydraCryptoErrorCode values instead of being thrown.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AesGcmHydraPayloadCipher(
    private val keyProvider: HydraSecretKeyProvider,
) : HydraPayloadCipher {
    override fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): HydraCryptoResult<HydraEncryptedPayload> {
        return when (val keyResult = keyProvider.keyForEncryption()) {
            is HydraCryptoResult.Success -> try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, keyResult.value)
                // No parameters are passed to init, so the provider generates the nonce, and it is
                // copied so the payload does not share the cipher's array.
                val nonce = cipher.iv?.copyOf()
                    ?: return HydraCryptoResult.Failure(HydraCryptoErrorCode.ENCRYPTION_FAILED)
                if (nonce.size != GCM_NONCE_BYTE_COUNT) {
                    return HydraCryptoResult.Failure(HydraCryptoErrorCode.ENCRYPTION_FAILED)
                }
                // AAD must be supplied before doFinal; it is authenticated but not stored in the
                // payload.
                cipher.updateAAD(aad)
                val ciphertext = cipher.doFinal(plaintext)
                HydraCryptoResult.Success(
                    HydraEncryptedPayload(
                        nonce = nonce,
                        ciphertext = ciphertext,
                    ),
                )
            } catch (_: InvalidKeyException) {
                HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_INVALIDATED)
            } catch (_: GeneralSecurityException) {
                HydraCryptoResult.Failure(HydraCryptoErrorCode.ENCRYPTION_FAILED)
            }
            is HydraCryptoResult.Failure -> keyResult
        }
    }

    override fun decrypt(
        payload: HydraEncryptedPayload,
        aad: ByteArray,
    ): HydraCryptoResult<ByteArray> {
        // With a 128-bit tag, even an empty plaintext encrypts to 16 bytes, so an empty ciphertext
        // can never be valid.
        if (payload.nonce.size != GCM_NONCE_BYTE_COUNT || payload.ciphertext.isEmpty()) {
            return HydraCryptoResult.Failure(HydraCryptoErrorCode.DECRYPTION_FAILED)
        }

        return when (val keyResult = keyProvider.keyForDecryption()) {
            is HydraCryptoResult.Success -> try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyResult.value,
                    GCMParameterSpec(GCM_TAG_BIT_LENGTH, payload.nonce),
                )
                cipher.updateAAD(aad)
                // AEADBadTagException and InvalidKeyException both extend
                // GeneralSecurityException, so they are caught first to keep their specific codes.
                HydraCryptoResult.Success(cipher.doFinal(payload.ciphertext))
            } catch (_: AEADBadTagException) {
                HydraCryptoResult.Failure(HydraCryptoErrorCode.AUTHENTICATION_FAILED)
            } catch (_: InvalidKeyException) {
                HydraCryptoResult.Failure(HydraCryptoErrorCode.KEY_INVALIDATED)
            } catch (_: GeneralSecurityException) {
                HydraCryptoResult.Failure(HydraCryptoErrorCode.DECRYPTION_FAILED)
            }
            is HydraCryptoResult.Failure -> keyResult
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_NONCE_BYTE_COUNT = 12
        const val GCM_TAG_BIT_LENGTH = 128
    }
}
