/*
 * Wires a database opened through HydraDatabase.open and an AES-GCM payload cipher, keyed by the
 * Android Keystore provider, into a RoomHydraToolLibrary.
 */
package com.jalrofen.hydrapocket.core.library

import android.content.Context
import com.jalrofen.hydrapocket.core.storage.crypto.AesGcmHydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.crypto.AndroidKeystoreHydraKeyProvider
import com.jalrofen.hydrapocket.core.storage.db.HydraDatabase

/** Builds the Room-backed tool library. */
object RoomHydraToolLibraryFactory {

    /**
     * Each call builds a new cipher and key provider and calls HydraDatabase.open again, because
     * this object keeps no instance between calls.
     */
    fun create(context: Context): RoomHydraToolLibrary =
        RoomHydraToolLibrary(
            database = HydraDatabase.open(context),
            cipher = AesGcmHydraPayloadCipher(
                keyProvider = AndroidKeystoreHydraKeyProvider(),
            ),
        )
}
