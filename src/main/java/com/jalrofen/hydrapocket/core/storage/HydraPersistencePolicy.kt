/*
 * Storage constants shared by this package: the store, Room and payload versions, the payload size
 * cap, the GCM tag and nonce sizes, the file name and the key alias.
 */
package com.jalrofen.hydrapocket.core.storage

internal const val HYDRA_PERSISTENT_STORE_VERSION = 1
internal const val ROOM_DATABASE_VERSION = 2
internal const val PERSISTED_PAYLOAD_VERSION = 1
internal const val TOOL_PAYLOAD_VERSION = 1
/**
 * 1 shl 20 is 1,048,576 bytes.
 */
internal const val MAX_PERSISTED_PAYLOAD_BYTES = 1 shl 20
internal const val HYDRA_GCM_TAG_BITS = 128
internal const val HYDRA_GCM_NONCE_BYTES = 12
internal const val HYDRA_DATABASE_NAME = "hydra_records_v1.db"
internal const val HYDRA_KEY_ALIAS = "com.jalrofen.hydrapocket.record_payload.v1"
