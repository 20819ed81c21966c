/*
 * Builds a fixed binary header from a tool id, a document id and a format version. The object
 * keeps no state, so the same inputs always produce the same bytes.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import java.nio.ByteBuffer

object HydraToolAad {
    private val magic = byteArrayOf('H'.code.toByte(), 'Y'.code.toByte(), 'D'.code.toByte(), 'T'.code.toByte())

    // Layout: magic, format version, then each id as length-prefixed UTF-8.
    fun encode(toolId: String, documentId: String, payloadFormatVersion: Int): ByteArray {
        val toolBytes = toolId.toByteArray(Charsets.UTF_8)
        val documentBytes = documentId.toByteArray(Charsets.UTF_8)
        // The size is four magic bytes plus three 4-byte ints plus the two id byte lengths. For
        // ids "ab" and "xyz" that gives 4+4+4+2+4+3 = 21 bytes, and the ints are written
        // big-endian, ByteBuffer's default.
        val capacity = magic.size + Int.SIZE_BYTES + Int.SIZE_BYTES + toolBytes.size + Int.SIZE_BYTES + documentBytes.size
        return ByteBuffer.allocate(capacity).apply {
            put(magic)
            putInt(payloadFormatVersion)
            putInt(toolBytes.size)
            put(toolBytes)
            putInt(documentBytes.size)
            put(documentBytes)
        }.array()
    }
}
