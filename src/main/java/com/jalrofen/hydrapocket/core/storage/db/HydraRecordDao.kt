/*
 * Room DAO for hydra_records, whose rows are keyed by documentId, entityId and recordId together.
 * Exact operations match the whole key, namespace operations match documentId and entityId, and
 * document operations match documentId alone.
 */
package com.jalrofen.hydrapocket.core.storage.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
/** Operations on encrypted records, addressed by document, entity and record ID. */
internal interface HydraRecordDao {
    /**
     * ABORT makes inserting an existing key triple fail with a constraint error instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(record: HydraRecordEntity)

    @Query(
        "SELECT * FROM hydra_records WHERE documentId = :documentId AND " +
            "entityId = :entityId AND recordId = :recordId LIMIT 1"
    )
    suspend fun readExact(documentId: String, entityId: String, recordId: String): HydraRecordEntity?

    @Query(
        "SELECT * FROM hydra_records WHERE documentId = :documentId AND entityId = :entityId " +
            "ORDER BY recordId LIMIT :limit"
    )
    /**
     * Rows come back ordered by recordId and capped at limit, so a limit of 0 yields an empty
     * list.
     */
    suspend fun listNamespace(
        documentId: String,
        entityId: String,
        limit: Int
    ): List<HydraRecordEntity>

    /**
     * Room matches the row by its full key and returns the count changed, 0 when no row has that
     * triple.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun updateExact(record: HydraRecordEntity): Int

    @Query(
        "DELETE FROM hydra_records WHERE documentId = :documentId AND " +
            "entityId = :entityId AND recordId = :recordId"
    )
    suspend fun deleteExact(documentId: String, entityId: String, recordId: String): Int

    @Query("SELECT COUNT(*) FROM hydra_records WHERE documentId = :documentId")
    suspend fun countDocument(documentId: String): Int

    @Query("SELECT COUNT(*) FROM hydra_records WHERE documentId = :documentId AND entityId = :entityId")
    suspend fun countNamespace(documentId: String, entityId: String): Int

    /**
     * Counts rows in the document other than the given key: with (e1,r1), (e1,r2) and (e2,r1)
     * stored, asking for e1,r1 gives 2.
     */
    @Query(
        "SELECT COUNT(*) FROM hydra_records WHERE documentId = :documentId " +
            "AND (entityId <> :entityId OR recordId <> :recordId)"
    )
    suspend fun countOutsideNamespace(
        documentId: String,
        entityId: String,
        recordId: String
    ): Int

    /** Counts the records that carry this recordId under another documentId or entityId. */
    @Query(
        "SELECT COUNT(*) FROM hydra_records WHERE (documentId <> :documentId " +
            "OR entityId <> :entityId) AND recordId = :recordId"
    )
    suspend fun countRecordIdElsewhere(documentId: String, entityId: String, recordId: String): Int

    @Query("DELETE FROM hydra_records WHERE documentId = :documentId")
    suspend fun deleteDocument(documentId: String): Int
}
