/*
 * Keeps records in an insertion-ordered map keyed by document, entity and record id, and runs
 * every operation under one shared monitor so calls never interleave. Each operation except list
 * first checks the record id with HydraRecordIdPolicy and then looks up the full key. When the key
 * is missing, the result is ACCESS_DENIED if the same record id exists under another document or
 * entity, and NOT_FOUND otherwise. The values map is copied when a record goes in and again when
 * it comes out, so callers never get the stored map.
 */
package com.jalrofen.hydrapocket.core.actions.store

import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.ValidatedHydraRecordPatch
import com.jalrofen.hydrapocket.core.actions.policy.HydraActionLimits
import com.jalrofen.hydrapocket.core.actions.policy.HydraRecordIdPolicy

class InMemoryHydraLocalStore : HydraLocalStorePort {
    /**
     * Holding this lock from the count through the insert in create means concurrent creates
     * cannot go past the per-namespace limit.
     */
    private val lock = Any()
    /**
     * A linked map keeps creation order for list. Updating an existing key keeps its position,
     * while deleting and then recreating a key moves it to the end.
     */
    private val records = linkedMapOf<RecordKey, HydraRecord>()

    override suspend fun create(record: HydraRecord): HydraStoreResult<HydraRecord> = synchronized(lock) {
        if (!HydraRecordIdPolicy.isSafe(record.recordId)) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }

        val key = record.key()
        if (records.containsKey(key)) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.DUPLICATE_ID)
        }

        // Scans every key in the store, so each create takes time in proportion to the whole
        // store. With a limit of 3, three existing records give a count of 3 >= 3, and the create
        // is rejected.
        val recordsForEntity = records.keys.count {
            it.documentId == key.documentId && it.entityId == key.entityId
        }
        if (recordsForEntity >= HydraActionLimits.MAX_RECORDS_PER_NAMESPACE) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.LIMIT_EXCEEDED)
        }

        // One copy is stored and a second one is returned, so neither the caller's input map nor
        // the returned map is the stored one.
        val copy = record.safeCopy()
        records[key] = copy
        HydraStoreResult.Success(copy.safeCopy())
    }

    override suspend fun read(
        documentId: String,
        entityId: String,
        recordId: String,
    ): HydraStoreResult<HydraRecord> = synchronized(lock) {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }

        val key = RecordKey(documentId, entityId, recordId)
        val record = records[key]
        if (record != null) {
            return@synchronized HydraStoreResult.Success(record.safeCopy())
        }

        // This check matches on the record id alone. Reading (docA, ent1, rec_7) when only (docB,
        // ent1, rec_7) exists gives ACCESS_DENIED instead of NOT_FOUND.
        val existsElsewhere = records.keys.any { it.recordId == recordId }
        if (existsElsewhere) {
            HydraStoreResult.Failure(HydraStoreFailure.ACCESS_DENIED)
        } else {
            HydraStoreResult.Failure(HydraStoreFailure.NOT_FOUND)
        }
    }

    override suspend fun updateAtomically(
        documentId: String,
        entityId: String,
        recordId: String,
        patch: ValidatedHydraRecordPatch,
    ): HydraStoreResult<HydraRecord> = synchronized(lock) {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }

        val key = RecordKey(documentId, entityId, recordId)
        if (!records.containsKey(key)) {
            // Uses the same miss rule as read, and it runs before any merge, so a failed update
            // leaves the store unchanged.
            return@synchronized if (records.keys.any { it.recordId == recordId }) {
                HydraStoreResult.Failure(HydraStoreFailure.ACCESS_DENIED)
            } else {
                HydraStoreResult.Failure(HydraStoreFailure.NOT_FOUND)
            }
        }

        val existing = records.getValue(key)
        // Merges field by field: patch entries overwrite matching field ids, and fields missing
        // from the patch keep their old values. For example, {a=1, b=2} patched with {b=3, c=4}
        // becomes {a=1, b=3, c=4}.
        val values = existing.values.toMutableMap()
        patch.values.forEach { (fieldId, value) ->
            values[fieldId] = value
        }

        // copy keeps the three ids, so the updated record replaces the entry under the same key.
        val updated = existing.copy(
            values = values.toMap(),
        ).safeCopy()

        records[key] = updated
        HydraStoreResult.Success(updated.safeCopy())
    }

    override suspend fun delete(
        documentId: String,
        entityId: String,
        recordId: String,
    ): HydraStoreResult<Unit> = synchronized(lock) {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@synchronized HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }

        val key = RecordKey(documentId, entityId, recordId)
        // remove returns null on a miss, and the code then applies the same ACCESS_DENIED or
        // NOT_FOUND rule as read.
        val removed = records.remove(key)
        if (removed != null) {
            return@synchronized HydraStoreResult.Success(Unit)
        }

        if (records.keys.any { it.recordId == recordId }) {
            HydraStoreResult.Failure(HydraStoreFailure.ACCESS_DENIED)
        } else {
            HydraStoreResult.Failure(HydraStoreFailure.NOT_FOUND)
        }
    }

    override suspend fun list(
        documentId: String,
        entityId: String,
    ): HydraStoreResult<List<HydraRecord>> = synchronized(lock) {
        // Skips the id policy check and never fails; a document and entity pair with no records
        // yields an empty list.
        val result = records.entries
            .asSequence()
            .filter { it.key.documentId == documentId && it.key.entityId == entityId }
            .map { it.value.safeCopy() }
            .toList()

        HydraStoreResult.Success(result)
    }

    private fun HydraRecord.key(): RecordKey = RecordKey(documentId = documentId, entityId = entityId, recordId = recordId)

    /**
     * Only the values map is copied; the record's other fields are passed through as they are.
     */
    private fun HydraRecord.safeCopy(): HydraRecord = copy(
        values = values.toMap(),
    )

    /**
     * Data class equality makes two keys equal only when all three ids match.
     */
    private data class RecordKey(
        val documentId: String,
        val entityId: String,
        val recordId: String,
    )
}
