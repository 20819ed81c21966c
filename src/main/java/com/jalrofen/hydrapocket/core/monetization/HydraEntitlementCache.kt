/*
 * Keeps an entitlement snapshot across restarts. save encodes it with EntitlementCacheCodec,
 * encrypts it with the injected cipher under a fixed associated-data label, and stores the nonce
 * and ciphertext as Base64 strings in private shared preferences. load reverses those steps and
 * returns null once any value is missing, is not valid Base64, fails decryption, or is rejected by
 * the codec for the expected channel.
 */
package com.jalrofen.hydrapocket.core.monetization

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.jalrofen.hydrapocket.core.storage.crypto.AesGcmHydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.crypto.AndroidKeystoreHydraKeyProvider
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoResult
import com.jalrofen.hydrapocket.core.storage.crypto.HydraEncryptedPayload
import com.jalrofen.hydrapocket.core.storage.crypto.HydraPayloadCipher

class HydraEntitlementCache(
  context: Context,
  private val cipher: HydraPayloadCipher = AesGcmHydraPayloadCipher(
    AndroidKeystoreHydraKeyProvider(),
  ),
) {
  private val preferences = context.getSharedPreferences(
    PREFERENCES,
    Context.MODE_PRIVATE,
  )

  fun save(snapshot: EntitlementSnapshot): Boolean {
    val encrypted = cipher.encrypt(EntitlementCacheCodec.encode(snapshot), AAD)
    // On encryption failure nothing is written, so any earlier cached entry stays in place.
    val success = encrypted as? HydraCryptoResult.Success ?: return false
    // Both strings go through one editor, and commit writes synchronously, so the result reports
    // whether the pair was stored.
    return preferences.edit()
      .putString(NONCE, Base64.encodeToString(success.value.nonce, Base64.NO_WRAP))
      .putString(
        CIPHERTEXT,
        Base64.encodeToString(success.value.ciphertext, Base64.NO_WRAP),
      )
      .commit()
  }

  fun load(expectedChannel: StoreChannel): EntitlementSnapshot? {
    val nonce = decodeBase64(preferences.getString(NONCE, null) ?: return null) ?: return null
    val ciphertext = decodeBase64(preferences.getString(CIPHERTEXT, null) ?: return null)
      ?: return null
    val plaintext = (
      cipher.decrypt(HydraEncryptedPayload(nonce, ciphertext), AAD)
        as? HydraCryptoResult.Success
      )?.value ?: return null
    return EntitlementCacheCodec.decode(plaintext, expectedChannel)
  }

  private fun decodeBase64(value: String): ByteArray? = runCatching {
    Base64.decode(value, Base64.NO_WRAP)
  }.getOrNull()

  private companion object {
    const val PREFERENCES = "hydra_entitlement_cache_v1"
    const val NONCE = "nonce"
    const val CIPHERTEXT = "ciphertext"
    val AAD = "hydrapocket:entitlement-cache:v1".toByteArray(Charsets.UTF_8)
  }
}
