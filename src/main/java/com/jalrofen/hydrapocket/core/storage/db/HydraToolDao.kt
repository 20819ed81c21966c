/*
 * Room DAO for hydra_tools, addressed by toolId, where list returns every tool sorted by toolId.
 */
package com.jalrofen.hydrapocket.core.storage.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
/** Operations on stored tools, addressed by tool ID. */
internal interface HydraToolDao {
    /**
     * Insert fails when either the toolId or the uniquely indexed documentId is already present,
     * as ABORT turns both conflicts into errors.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(tool: HydraToolEntity)

    @Query("SELECT * FROM hydra_tools WHERE toolId = :toolId LIMIT 1")
    suspend fun read(toolId: String): HydraToolEntity?

    @Query("SELECT * FROM hydra_tools ORDER BY toolId ASC")
    suspend fun list(): List<HydraToolEntity>

    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(tool: HydraToolEntity): Int

    @Query("DELETE FROM hydra_tools WHERE toolId = :toolId")
    suspend fun delete(toolId: String): Int
}
