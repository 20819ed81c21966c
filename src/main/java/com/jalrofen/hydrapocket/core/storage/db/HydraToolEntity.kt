/*
 * Maps one row of hydra_tools: toolId is the primary key and the unique documentId index lets each
 * document own at most one tool. The payload stays as nonce and ciphertext blobs beside plain
 * timestamp columns, where lastOpenedAtEpochMs may be null.
 */
package com.jalrofen.hydrapocket.core.storage.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "hydra_tools",
    indices = [Index(value = ["documentId"], unique = true)]
)
/** Tool metadata stored beside its opaque ciphertext payload. */
internal data class HydraToolEntity(
    @ColumnInfo(name = "toolId")
    @PrimaryKey
    val toolId: String,
    @ColumnInfo(name = "documentId")
    val documentId: String,
    @ColumnInfo(name = "createdAtEpochMs")
    val createdAtEpochMs: Long,
    @ColumnInfo(name = "modifiedAtEpochMs")
    val modifiedAtEpochMs: Long,
    @ColumnInfo(name = "lastOpenedAtEpochMs")
    val lastOpenedAtEpochMs: Long?,
    @ColumnInfo(name = "payloadFormatVersion")
    val payloadFormatVersion: Int,
    @ColumnInfo(name = "nonce")
    val nonce: ByteArray,
    @ColumnInfo(name = "ciphertext")
    val ciphertext: ByteArray
)
