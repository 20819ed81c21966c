/*
 * Pairs a nonce with its GCM ciphertext, and defensiveCopy duplicates both arrays so holders
 * cannot alter each other's bytes.
 */
package com.jalrofen.hydrapocket.core.storage.crypto

data class HydraEncryptedPayload(
    val nonce: ByteArray,
    val ciphertext: ByteArray,
) {
    fun defensiveCopy(): HydraEncryptedPayload = HydraEncryptedPayload(
        nonce = nonce.copyOf(),
        ciphertext = ciphertext.copyOf(),
    )
}
