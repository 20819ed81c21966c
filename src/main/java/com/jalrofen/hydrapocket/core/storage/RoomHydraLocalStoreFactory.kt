/*
 * Builds a RoomHydraLocalStore from the database that HydraDatabase.open returns for the context.
 * Each call creates a new store and a new AES-GCM payload cipher, and that cipher gets its keys
 * from the Android Keystore provider.
 */
package com.jalrofen.hydrapocket.core.storage

import android.content.Context

import com.jalrofen.hydrapocket.core.storage.crypto.AesGcmHydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.crypto.AndroidKeystoreHydraKeyProvider
import com.jalrofen.hydrapocket.core.storage.db.HydraDatabase

public object RoomHydraLocalStoreFactory {
    public fun create(context: Context): RoomHydraLocalStore = RoomHydraLocalStore(
        database = HydraDatabase.open(context),
        cipher = AesGcmHydraPayloadCipher(AndroidKeystoreHydraKeyProvider()),
    )
}
