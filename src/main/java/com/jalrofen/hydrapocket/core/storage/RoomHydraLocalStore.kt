/*
 * Stores records in a Room database, with each record's values serialized by the codec and then
 * encrypted by the cipher. The ciphertext is tied to its document, entity and record ids and
 * format version through associated data. Writes run encodeRecord and then the DAO, and reads run
 * the DAO and then decodeRecord; create, update and delete wrap their DAO calls in one
 * transaction. Every public operation goes through onIo, which moves the work onto the IO
 * dispatcher and returns the caught SQLite, state and security exceptions as typed failures. A
 * record id is checked by HydraRecordIdPolicy before any database access.
 */
package com.jalrofen.hydrapocket.core.storage

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.ValidatedHydraRecordPatch
import com.jalrofen.hydrapocket.core.actions.policy.HydraActionLimits
import com.jalrofen.hydrapocket.core.actions.policy.HydraRecordIdPolicy
import com.jalrofen.hydrapocket.core.actions.store.HydraLocalStorePort
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreFailure
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreResult
import com.jalrofen.hydrapocket.core.storage.codec.HydraPayloadErrorCode
import com.jalrofen.hydrapocket.core.storage.codec.HydraPayloadResult
import com.jalrofen.hydrapocket.core.storage.codec.HydraRecordAad
import com.jalrofen.hydrapocket.core.storage.codec.HydraRecordPayloadCodec
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoErrorCode
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoResult
import com.jalrofen.hydrapocket.core.storage.crypto.HydraEncryptedPayload
import com.jalrofen.hydrapocket.core.storage.crypto.HydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.db.HydraDatabase
import com.jalrofen.hydrapocket.core.storage.db.HydraRecordEntity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The codec and dispatcher have defaults, so only the database and cipher must be supplied; the
 * dispatcher chooses the thread for every operation.
 */
class RoomHydraLocalStore internal constructor(
    private val database: HydraDatabase,
    private val cipher: HydraPayloadCipher,
    private val codec: HydraRecordPayloadCodec = HydraRecordPayloadCodec(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : HydraLocalStorePort {
    /**
     * Fetched once and shared by all methods, so DAO calls made inside database.withTransaction
     * take part in that transaction.
     */
    private val dao = database.recordDao()

    fun close() {
        // Room opens the database holding the file's lock and then waits for its close lock, while
        // close() takes the close lock and then waits for the file's lock: a close during the
        // first open deadlocks both. Opening first lets a pending open finish before the close.
        database.openHelper.writableDatabase
        database.close()
    }

    /**
     * The namespace count and the insert share one transaction, so the limit check sees the state
     * the insert writes into. With limit N, a namespace holding N rows fails; one holding N-1
     * grows to N. A key clash throws SQLiteConstraintException, which rolls back the transaction
     * and reaches onIo as DUPLICATE_ID.
     */
    override suspend fun create(record: HydraRecord): HydraStoreResult<HydraRecord> = onIo {
        if (!HydraRecordIdPolicy.isSafe(record.recordId)) {
            return@onIo HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }
        database.withTransaction {
            if (dao.countNamespace(record.documentId, record.entityId) >= HydraActionLimits.MAX_RECORDS_PER_NAMESPACE) {
                return@withTransaction HydraStoreResult.Failure(HydraStoreFailure.LIMIT_EXCEEDED)
            }
            when (val encoded = encodeRecord(record)) {
                is EntityResult.Failure -> HydraStoreResult.Failure(encoded.reason)
                is EntityResult.Success -> {
                    dao.insert(encoded.entity)
                    // Returns a copy of the caller's record rather than reading the row back.
                    HydraStoreResult.Success(record.defensiveCopy())
                }
            }
        }
    }

    override suspend fun read(
        documentId: String,
        entityId: String,
        recordId: String
    ): HydraStoreResult<HydraRecord> = onIo {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@onIo HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }
        // A single lookup with no transaction; a miss is resolved by missingOrDenied.
        val entity = dao.readExact(documentId, entityId, recordId)
            ?: return@onIo missingOrDenied(documentId, entityId, recordId)
        decodeRecord(entity)
    }

    override suspend fun updateAtomically(
        documentId: String,
        entityId: String,
        recordId: String,
        patch: ValidatedHydraRecordPatch
    ): HydraStoreResult<HydraRecord> = onIo {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@onIo HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }
        // The read, merge, re-encryption and write all run in one transaction, so no other
        // transaction's write can land between the read and the update.
        database.withTransaction {
            val entity = dao.readExact(documentId, entityId, recordId)
                ?: return@withTransaction missingOrDenied(documentId, entityId, recordId)
            val current = when (val decoded = decodeRecord(entity)) {
                is HydraStoreResult.Failure -> return@withTransaction decoded
                is HydraStoreResult.Success -> decoded.value
            }
            // Patch keys overwrite existing keys and other keys are kept, so a patch can add or
            // replace values but never remove one. For example, {a=1,b=2} patched with {b=3,c=4}
            // becomes {a=1,b=3,c=4}.
            val updated = current.copy(values = current.values + patch.values)
            when (val encoded = encodeRecord(updated)) {
                is EntityResult.Failure -> HydraStoreResult.Failure(encoded.reason)
                is EntityResult.Success -> if (dao.updateExact(encoded.entity) == 1) {
                    HydraStoreResult.Success(updated.defensiveCopy())
                } else {
                    HydraStoreResult.Failure(HydraStoreFailure.NOT_FOUND)
                }
            }
        }
    }

    override suspend fun delete(
        documentId: String,
        entityId: String,
        recordId: String
    ): HydraStoreResult<Unit> = onIo {
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return@onIo HydraStoreResult.Failure(HydraStoreFailure.INVALID_ID)
        }
        // The fallback check runs in the same transaction as the delete, so it sees the same state
        // the delete did.
        database.withTransaction {
            if (dao.deleteExact(documentId, entityId, recordId) == 1) {
                HydraStoreResult.Success(Unit)
            } else {
                missingOrDenied(documentId, entityId, recordId)
            }
        }
    }

    override suspend fun list(
        documentId: String,
        entityId: String
    ): HydraStoreResult<List<HydraRecord>> = onIo {
        // Fetch one row past the limit so an overflowing namespace can be detected.
        val entities = dao.listNamespace(
            documentId,
            entityId,
            HydraActionLimits.MAX_RECORDS_PER_NAMESPACE + 1
        )
        // With limit N, at most N+1 rows come back, so a size of N+1 means the namespace
        // overflowed.
        if (entities.size > HydraActionLimits.MAX_RECORDS_PER_NAMESPACE) {
            return@onIo HydraStoreResult.Failure(HydraStoreFailure.LIMIT_EXCEEDED)
        }
        val records = ArrayList<HydraRecord>(entities.size)
        // The first row that fails to decode ends the whole call with that failure; no partial
        // list is returned.
        entities.forEach { entity ->
            when (val decoded = decodeRecord(entity)) {
                is HydraStoreResult.Failure -> return@onIo decoded
                is HydraStoreResult.Success -> records.add(decoded.value)
            }
        }
        HydraStoreResult.Success(records.map { it.defensiveCopy() })
    }

    /**
     * Runs only after an exact lookup or delete has missed. A positive count from
     * countRecordIdElsewhere yields ACCESS_DENIED; zero yields NOT_FOUND. It is called both inside
     * and outside transactions.
     */
    private suspend fun missingOrDenied(
        documentId: String,
        entityId: String,
        recordId: String
    ): HydraStoreResult.Failure = if (dao.countRecordIdElsewhere(documentId, entityId, recordId) > 0) {
        HydraStoreResult.Failure(HydraStoreFailure.ACCESS_DENIED)
    } else {
        HydraStoreResult.Failure(HydraStoreFailure.NOT_FOUND)
    }

    /**
     * Serializes the values first, then encrypts them with associated data built from the record's
     * ids and PERSISTED_PAYLOAD_VERSION. decodeRecord rebuilds that data from the row's columns,
     * so those columns must keep the exact values used here.
     */
    private fun encodeRecord(record: HydraRecord): EntityResult {
        val payload = when (val encoded = codec.encode(record.values)) {
            is HydraPayloadResult.Failure -> return EntityResult.Failure(encoded.code.toStoreFailure())
            is HydraPayloadResult.Success -> encoded.value
        }
        val encrypted = when (
            val result = cipher.encrypt(
                payload,
                HydraRecordAad.encode(
                    record.documentId,
                    record.entityId,
                    record.recordId,
                    PERSISTED_PAYLOAD_VERSION
                )
            )
        ) {
            is HydraCryptoResult.Failure -> return EntityResult.Failure(result.code.toStoreFailure())
            is HydraCryptoResult.Success -> result.value
        }
        // The nonce and ciphertext are copied, so the entity shares no arrays with the cipher's
        // result.
        return EntityResult.Success(
            HydraRecordEntity(
                documentId = record.documentId,
                entityId = record.entityId,
                recordId = record.recordId,
                payloadFormatVersion = PERSISTED_PAYLOAD_VERSION,
                nonce = encrypted.nonce.copyOf(),
                ciphertext = encrypted.ciphertext.copyOf()
            )
        )
    }

    private fun decodeRecord(entity: HydraRecordEntity): HydraStoreResult<HydraRecord> {
        // Rows of another format version are rejected before any decryption is attempted.
        if (entity.payloadFormatVersion != PERSISTED_PAYLOAD_VERSION) {
            return HydraStoreResult.Failure(HydraStoreFailure.PERSISTED_PAYLOAD_UNSUPPORTED)
        }
        val payload = when (
            val result = cipher.decrypt(
                HydraEncryptedPayload(entity.nonce.copyOf(), entity.ciphertext.copyOf()),
                HydraRecordAad.encode(
                    entity.documentId,
                    entity.entityId,
                    entity.recordId,
                    entity.payloadFormatVersion
                )
            )
        ) {
            is HydraCryptoResult.Failure -> return HydraStoreResult.Failure(result.code.toStoreFailure())
            is HydraCryptoResult.Success -> result.value
        }
        val values = when (val decoded = codec.decode(payload)) {
            is HydraPayloadResult.Failure -> return HydraStoreResult.Failure(decoded.code.toStoreFailure())
            is HydraPayloadResult.Success -> decoded.value
        }
        // values.toMap() gives the record its own map, not the decoded one.
        return HydraStoreResult.Success(
            HydraRecord(
                recordId = entity.recordId,
                documentId = entity.documentId,
                entityId = entity.entityId,
                values = values.toMap()
            )
        )
    }

    /**
     * The return@onIo labels in callers exit this block, so early returns still pass through the
     * try. SQLiteConstraintException is a subclass of SQLiteException, so its catch must come
     * first; otherwise duplicates would surface as DATABASE_FAILURE_INTERNAL. Exceptions not
     * listed, such as coroutine cancellation, propagate.
     */
    private suspend fun <T> onIo(block: suspend () -> HydraStoreResult<T>): HydraStoreResult<T> =
        withContext(ioDispatcher) {
            try {
                block()
            } catch (_: SQLiteConstraintException) {
                HydraStoreResult.Failure(HydraStoreFailure.DUPLICATE_ID)
            } catch (_: SQLiteException) {
                HydraStoreResult.Failure(HydraStoreFailure.DATABASE_FAILURE_INTERNAL)
            } catch (_: IllegalStateException) {
                HydraStoreResult.Failure(HydraStoreFailure.STORE_OPEN_FAILED)
            } catch (_: SecurityException) {
                HydraStoreResult.Failure(HydraStoreFailure.CRYPTO_KEY_UNAVAILABLE)
            }
        }

    /**
     * The when is used as an expression over an enum, so it must be exhaustive; a new crypto error
     * code will not compile until it is mapped here.
     */
    private fun HydraCryptoErrorCode.toStoreFailure(): HydraStoreFailure = when (this) {
        HydraCryptoErrorCode.KEY_UNAVAILABLE -> HydraStoreFailure.CRYPTO_KEY_UNAVAILABLE
        HydraCryptoErrorCode.KEY_INVALIDATED -> HydraStoreFailure.CRYPTO_KEY_INVALIDATED
        HydraCryptoErrorCode.ENCRYPTION_FAILED -> HydraStoreFailure.CRYPTO_ENCRYPTION_FAILED
        HydraCryptoErrorCode.DECRYPTION_FAILED -> HydraStoreFailure.CRYPTO_DECRYPTION_FAILED
        HydraCryptoErrorCode.AUTHENTICATION_FAILED -> HydraStoreFailure.CRYPTO_AUTHENTICATION_FAILED
    }

    private fun HydraPayloadErrorCode.toStoreFailure(): HydraStoreFailure = when (this) {
        HydraPayloadErrorCode.UNSUPPORTED_VERSION -> HydraStoreFailure.PERSISTED_PAYLOAD_UNSUPPORTED
        // UNSUPPORTED_TYPE maps to PERSISTED_PAYLOAD_UNSUPPORTED, while CORRUPT and NON_FINITE map
        // to PERSISTED_PAYLOAD_CORRUPT.
        HydraPayloadErrorCode.UNSUPPORTED_TYPE,
        HydraPayloadErrorCode.CORRUPT,
        HydraPayloadErrorCode.NON_FINITE -> if (this == HydraPayloadErrorCode.UNSUPPORTED_TYPE) {
            HydraStoreFailure.PERSISTED_PAYLOAD_UNSUPPORTED
        } else {
            HydraStoreFailure.PERSISTED_PAYLOAD_CORRUPT
        }
        // A payload limit failure uses the same LIMIT_EXCEEDED value as the namespace count check,
        // so callers cannot tell the two apart from this value.
        HydraPayloadErrorCode.LIMIT_EXCEEDED -> HydraStoreFailure.LIMIT_EXCEEDED
    }

    /**
     * Rebuilds the values map so the returned record does not share its map with the record it was
     * copied from.
     */
    private fun HydraRecord.defensiveCopy(): HydraRecord = copy(values = values.toMap())

    /**
     * Carries encode outcomes inside this class only; callers turn a Failure into a
     * HydraStoreResult.Failure with the same reason.
     */
    private sealed interface EntityResult {
        data class Success(val entity: HydraRecordEntity) : EntityResult

        data class Failure(val reason: HydraStoreFailure) : EntityResult
    }
}
