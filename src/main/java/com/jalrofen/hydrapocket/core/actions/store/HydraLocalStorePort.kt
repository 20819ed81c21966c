/*
 * Declares the suspending contract for a record store, where each record is addressed by a
 * document id, an entity id and a record id, and every operation returns a HydraStoreResult
 * holding either the value or a HydraStoreFailure reason.
 */
package com.jalrofen.hydrapocket.core.actions.store

import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.ValidatedHydraRecordPatch

interface HydraLocalStorePort {
    suspend fun create(record: HydraRecord): HydraStoreResult<HydraRecord>

    suspend fun read(
        documentId: String,
        entityId: String,
        recordId: String,
    ): HydraStoreResult<HydraRecord>

    /**
     * Takes a patch that is already validated as a ValidatedHydraRecordPatch and returns the
     * record as it reads after the change.
     */
    suspend fun updateAtomically(
        documentId: String,
        entityId: String,
        recordId: String,
        patch: ValidatedHydraRecordPatch,
    ): HydraStoreResult<HydraRecord>

    suspend fun delete(
        documentId: String,
        entityId: String,
        recordId: String,
    ): HydraStoreResult<Unit>

    suspend fun list(
        documentId: String,
        entityId: String,
    ): HydraStoreResult<List<HydraRecord>>
}
