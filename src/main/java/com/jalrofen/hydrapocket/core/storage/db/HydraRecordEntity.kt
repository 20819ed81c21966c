package com.jalrofen.hydrapocket.core.storage.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key is composite, so the same recordId may occur under another entity or document.
 */
@Entity(
    tableName = "hydra_records",
    primaryKeys = ["documentId", "entityId", "recordId"]
)
/** Persisted as opaque ciphertext only. */
internal data class HydraRecordEntity(
    @ColumnInfo(name = "documentId")
    val documentId: String,
    @ColumnInfo(name = "entityId")
    val entityId: String,
    @ColumnInfo(name = "recordId")
    val recordId: String,
    @ColumnInfo(name = "payloadFormatVersion")
    val payloadFormatVersion: Int,
    @ColumnInfo(name = "nonce")
    val nonce: ByteArray,
    @ColumnInfo(name = "ciphertext")
    val ciphertext: ByteArray
) {
    /**
     * The copy never equals this entity, because data-class equality compares ByteArray fields by
     * reference.
     */
    fun defensiveCopy(): HydraRecordEntity {
        // Copies the byte arrays so the returned entity shares no mutable state with this one.
        return copy(nonce = nonce.copyOf(), ciphertext = ciphertext.copyOf())
    }
}
