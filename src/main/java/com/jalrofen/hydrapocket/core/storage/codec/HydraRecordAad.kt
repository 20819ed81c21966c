/*
 * Encodes a record's identity as bytes: four magic bytes, then the format version, then the
 * document, entity and record ids, each written as a length-prefixed UTF-8 field.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import java.nio.ByteBuffer

internal object HydraRecordAad {
    private val magic = byteArrayOf('H'.code.toByte(), 'Y'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte())

    fun encode(documentId: String, entityId: String, recordId: String, payloadFormatVersion: Int): ByteArray {
        val values = listOf(documentId, entityId, recordId).map { it.toByteArray(Charsets.UTF_8) }
        // For example, ids of 2, 1 and 3 bytes give 4 + 4 + 6 + 5 + 7 = 26 bytes.
        val size = magic.size + Int.SIZE_BYTES + values.sumOf { Int.SIZE_BYTES + it.size }
        return ByteBuffer.allocate(size).apply {
            put(magic)
            putInt(payloadFormatVersion)
            values.forEach { putInt(it.size); put(it) }
        }.array()
    }
}
