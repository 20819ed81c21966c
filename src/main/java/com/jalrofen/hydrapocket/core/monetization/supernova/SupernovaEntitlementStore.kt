/*
 * Keeps one Supernova entitlement record in private preferences as a Base64 nonce and ciphertext
 * pair, produced by the injected cipher with a fixed AAD. write turns the record into a versioned,
 * pipe-separated UTF-8 string, encrypts it and commits both keys. read reverses these steps. It
 * returns null when a key is missing or its Base64 is bad, and it clears the entry when decryption
 * fails. needsRevalidation uses checkedAtMillis to decide whether a stored record is due for
 * another check.
 */
package com.jalrofen.hydrapocket.core.monetization.supernova

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.jalrofen.hydrapocket.core.storage.crypto.AesGcmHydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.crypto.AndroidKeystoreHydraKeyProvider
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoResult
import com.jalrofen.hydrapocket.core.storage.crypto.HydraEncryptedPayload
import com.jalrofen.hydrapocket.core.storage.crypto.HydraPayloadCipher

/**
 * Шифрует и хранит единственную запись Supernova (приватные SharedPreferences +
 * по умолчанию AES-GCM через Android Keystore). Никакого plaintext на диск.
 */
class SupernovaEntitlementStore(
    context: Context,
    private val cipher: HydraPayloadCipher = AesGcmHydraPayloadCipher(AndroidKeystoreHydraKeyProvider()),
) {
    /**
     * The application context is used so the store does not keep the caller's context alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    fun read(): SupernovaEntitlementRecord? {
        // A missing key or bad Base64 in either value returns null without clearing the entry;
        // only a failed decryption clears it.
        val nonceEncoded = preferences.getString(NONCE, null) ?: return null
        val nonce = nonceEncoded.decodeBase64() ?: return null
        val ciphertextEncoded = preferences.getString(CIPHERTEXT, null) ?: return null
        val ciphertext = ciphertextEncoded.decodeBase64() ?: return null
        // Запись, которую не удалось расшифровать, удаляется.
        val plaintext = (cipher.decrypt(HydraEncryptedPayload(nonce, ciphertext), AAD) as? HydraCryptoResult.Success)
            ?.value ?: return clearAndNull()
        // A payload that decrypts but does not parse also yields null, and in that case the stored
        // entry is left in place.
        return decode(plaintext)
    }

    fun write(record: SupernovaEntitlementRecord): Boolean {
        // If encryption fails, the method returns false and the previous entry stays as it was.
        val encrypted = cipher.encrypt(encode(record), AAD) as? HydraCryptoResult.Success ?: return false
        // Both keys go through one editor and commit(), so nonce and ciphertext are written
        // together, synchronously, and the result reports whether that write succeeded.
        return preferences.edit()
            .putString(NONCE, Base64.encodeToString(encrypted.value.nonce, Base64.NO_WRAP))
            .putString(CIPHERTEXT, Base64.encodeToString(encrypted.value.ciphertext, Base64.NO_WRAP))
            .commit()
    }

    fun clear() {
        preferences.edit().remove(NONCE).remove(CIPHERTEXT).commit()
    }

    private fun clearAndNull(): SupernovaEntitlementRecord? {
        clear()
        return null
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, so runCatching turns that
     * into null.
     */
    private fun String.decodeBase64(): ByteArray? =
        runCatching { Base64.decode(this, Base64.NO_WRAP) }.getOrNull()

    companion object {
        private const val PREFERENCES = "hydra_supernova_entitlement_v1"
        private const val NONCE = "nonce"
        private const val CIPHERTEXT = "ciphertext"
        // The same AAD goes to encrypt and decrypt; with AES-GCM, changing it makes existing
        // entries fail decryption, and read then clears them.
        private val AAD = "hydrapocket:supernova-entitlement:v1".toByteArray(Charsets.UTF_8)

        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        const val REVALIDATION_INTERVAL_MILLIS: Long = 24L * 60 * 60 * 1000

        /** True — запись есть и с последней проверки прошло не меньше 24 часов (или время ушло назад). */
        fun needsRevalidation(record: SupernovaEntitlementRecord?, nowMillis: Long): Boolean {
            // With no stored record there is nothing to revalidate.
            if (record == null) return false
            val elapsed = nowMillis - record.checkedAtMillis
            // If checked at 1,000 and now is 86,401,000, elapsed is 86,400,000, giving true; if
            // now is 500, elapsed is -500, also true.
            return elapsed < 0L || elapsed >= REVALIDATION_INTERVAL_MILLIS
        }

        private const val FORMAT_VERSION = "1"
        private const val SEPARATOR = "|"

        // For example, email a@b, active, no product and time 42 encode as 1|a@b|1||42.
        internal fun encode(record: SupernovaEntitlementRecord): ByteArray =
            listOf(
                FORMAT_VERSION,
                record.email,
                if (record.active) "1" else "0",
                record.product.orEmpty(),
                record.checkedAtMillis.toString(),
            ).joinToString(SEPARATOR).toByteArray(Charsets.UTF_8)

        internal fun decode(bytes: ByteArray): SupernovaEntitlementRecord? {
            val parts = bytes.toString(Charsets.UTF_8).split(SEPARATOR)
            // Anything other than exactly five fields led by version 1 is rejected.
            if (parts.size != 5 || parts[0] != FORMAT_VERSION) return null
            val checkedAt = parts[4].toLongOrNull() ?: return null
            // Any flag other than "1" reads as inactive, and a blank product becomes null again.
            return SupernovaEntitlementRecord(
                email = parts[1],
                active = parts[2] == "1",
                product = parts[3].ifBlank { null },
                checkedAtMillis = checkedAt,
            )
        }
    }
}
