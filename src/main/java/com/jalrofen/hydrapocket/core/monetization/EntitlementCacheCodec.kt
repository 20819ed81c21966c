/*
 * Turns an entitlement snapshot into version-tagged, pipe-separated UTF-8 text and reads it back,
 * accepting it only for the expected channel.
 */
package com.jalrofen.hydrapocket.core.monetization

import kotlin.text.Charsets

internal object EntitlementCacheCodec {
    private const val FORMAT_VERSION = "1"
    private const val SEPARATOR = "|"

    /**
     * Writes only the version, state, channel and verification time, so authority and currency are
     * lost; a null time becomes an empty trailing field.
     */
    fun encode(snapshot: EntitlementSnapshot): ByteArray =
        listOf(
            FORMAT_VERSION,
            snapshot.state.name,
            snapshot.channel.name,
            snapshot.verifiedAtEpochMs?.toString().orEmpty(),
        ).joinToString(SEPARATOR).toByteArray(Charsets.UTF_8)

    /**
     * Returns null for malformed data or a channel mismatch. A decoded snapshot
     * is always marked as unverified cache and not current.
     */
    fun decode(bytes: ByteArray, expectedChannel: StoreChannel): EntitlementSnapshot? {
        val parts = bytes.toString(Charsets.UTF_8).split(SEPARATOR)
        // Any other field count or version tag is treated as malformed.
        if (parts.size != 4 || parts[0] != FORMAT_VERSION) return null
        // An unrecognised enum name yields null instead of throwing.
        val state = runCatching { EntitlementState.valueOf(parts[1]) }.getOrNull() ?: return null
        val channel = runCatching { StoreChannel.valueOf(parts[2]) }.getOrNull() ?: return null
        if (channel != expectedChannel) return null
        // An empty or non-numeric time field decodes to a null timestamp.
        return EntitlementSnapshot(
            state = state,
            channel = channel,
            authority = EntitlementAuthority.UNVERIFIED_CACHE,
            isCurrent = false,
            verifiedAtEpochMs = parts[3].toLongOrNull(),
        )
    }
}
