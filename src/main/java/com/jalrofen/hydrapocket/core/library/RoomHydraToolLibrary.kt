/*
 * Keeps user tools as encrypted rows in a Room database. Each row holds a JSON payload with its
 * ids, title, description, blueprint origin and document, sealed by a payload cipher whose
 * associated data binds it to the row's ids and format version. Methods that write take one mutex
 * and then run on the IO dispatcher, while list and recordCount only switch to the IO dispatcher.
 * Every tool handed back passes through decode, which decrypts, checks the payload against its
 * row, upgrades the layout and revalidates. A top-level helper filters and sorts summaries in
 * memory by rules of its own.
 */
package com.jalrofen.hydrapocket.core.library

import androidx.room.withTransaction
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.layout.HydraDocumentLayoutUpgrade
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.validation.HydraTypedDocumentValidator
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.core.storage.MAX_PERSISTED_PAYLOAD_BYTES
import com.jalrofen.hydrapocket.core.storage.TOOL_PAYLOAD_VERSION
import com.jalrofen.hydrapocket.core.storage.codec.HydraToolAad
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoErrorCode
import com.jalrofen.hydrapocket.core.storage.crypto.HydraCryptoResult
import com.jalrofen.hydrapocket.core.storage.crypto.HydraEncryptedPayload
import com.jalrofen.hydrapocket.core.storage.crypto.HydraPayloadCipher
import com.jalrofen.hydrapocket.core.storage.db.HydraDatabase
import com.jalrofen.hydrapocket.core.storage.db.HydraToolEntity
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * now and nextId can be swapped in for fixed values. By default nextId is a random UUID with its
 * dashes removed, which is 32 hex characters.
 */
class RoomHydraToolLibrary internal constructor(
    private val database: HydraDatabase,
    private val cipher: HydraPayloadCipher,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val nextId: () -> String = { UUID.randomUUID().toString().replace("-", "") },
) {
    // Only create, open, rename, duplicate and delete go through the mutex. list and recordCount
    // read without it.
    private val dao = database.toolDao()
    private val mutations = Mutex()
    private val validator = HydraTypedDocumentValidator()
    // Unknown keys are rejected, so a stored payload with an extra field fails in decode as
    // CORRUPT_PAYLOAD. explicitNulls writes null description and origin fields out explicitly.
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    // Creates a tool from an already validated document. The document is validated again because
    // its id and name are replaced.
    suspend fun create(
        document: ValidatedHydraDocument,
        title: String,
        description: String? = null,
        blueprintOrigin: String? = null,
    ): HydraToolLibraryResult<HydraLoadedTool> = mutate {
        // The title and description are checked before any id is made, so a bad input uses no ids.
        if (!HydraToolTitlePolicy.isValid(title) ||
            !HydraToolTitlePolicy.isValidDescription(description)
        ) {
            return@mutate failure(HydraToolLibraryFailure.INVALID_TOOL)
        }
        val timestamp = now()
        // nextId is called twice, so the tool id and the document id are independent. "tool_" plus
        // 32 characters gives 37 characters for the tool id. The document id keeps 24, giving 29.
        val toolId = "tool_${nextId().take(32)}"
        val documentId = "tool_${nextId().take(24)}"
        val documentResult = validator.validate(
            document.schema.copy(id = documentId, name = HydraText(title.trim())),
        )
        val newDocument = when (documentResult) {
            is HydraSchemaResult.Success -> documentResult.validatedDocument
            is HydraSchemaResult.Failure -> return@mutate failure(HydraToolLibraryFailure.REVALIDATION_FAILED)
        }
        // Only the trimmed title is stored. The description is passed through untrimmed.
        persistNew(
            toolId = toolId,
            documentId = documentId,
            title = title.trim(),
            description = description,
            blueprintOrigin = blueprintOrigin,
            schema = newDocument.schema,
            timestamp = timestamp,
        )
    }

    // Goes through mutate because opening writes lastOpenedAtEpochMs.
    suspend fun open(toolId: String): HydraToolLibraryResult<HydraLoadedTool> = mutate {
        val entity = dao.read(toolId)
            ?: return@mutate failure(HydraToolLibraryFailure.NOT_FOUND)
        when (val decoded = decode(entity)) {
            is HydraToolLibraryResult.Failure -> decoded
            is HydraToolLibraryResult.Success -> {
                val timestamp = now()
                // Only the plain timestamp column changes. The nonce, ciphertext and associated
                // data stay the same, so the row still decrypts.
                dao.update(entity.copy(lastOpenedAtEpochMs = timestamp))
                // The returned summary is patched with the same timestamp rather than decoded
                // again from the updated row.
                HydraToolLibraryResult.Success(
                    decoded.value.copy(
                        summary = decoded.value.summary.copy(lastOpenedAtEpochMs = timestamp),
                    ),
                )
            }
        }
    }

    // Decodes every row on each call. Rows that fail to decode for any reason are left out
    // silently instead of failing the list.
    suspend fun list(
        query: String = "",
        sort: HydraToolSort = HydraToolSort.RECENT,
    ): HydraToolLibraryResult<List<HydraToolSummary>> = onIo {
        val normalized = query.trim()
        // A query longer than the title limit is rejected, since it could not match any title.
        if (normalized.length > MAX_TITLE_LENGTH) {
            failure(HydraToolLibraryFailure.INVALID_TOOL)
        } else {
            HydraToolLibraryResult.Success(
                dao.list().mapNotNull { entity ->
                    val summary = (decode(entity) as? HydraToolLibraryResult.Success)?.value?.summary
                        ?: return@mapNotNull null
                    // Once trimmed, the query is matched case-insensitively against the title or
                    // the description. An empty query keeps every tool.
                    summary.takeIf {
                        normalized.isEmpty() ||
                            it.title.contains(normalized, ignoreCase = true) ||
                            it.description.orEmpty().contains(normalized, ignoreCase = true)
                    }
                }.sortedWith(
                    when (sort) {
                        // Sorts by the later of modified and last opened, with null last opened
                        // read as 0, newest first through negation. For example, modified 100 and
                        // opened 250 gives key -250, which sorts before a tool modified at 200
                        // (key -200). Ties are broken by lowercase title.
                        HydraToolSort.RECENT -> compareBy<HydraToolSummary> {
                            -maxOf(it.modifiedAtEpochMs, it.lastOpenedAtEpochMs ?: 0)
                        }.thenBy { it.title.lowercase() }
                        HydraToolSort.NAME -> compareBy { it.title.lowercase() }
                        HydraToolSort.MODIFIED -> compareByDescending { it.modifiedAtEpochMs }
                    },
                ),
            )
        }
    }

    // Renames by re-encrypting the whole payload. The description, blueprint origin and document
    // id are kept, and only the document name changes.
    suspend fun rename(
        toolId: String,
        title: String,
    ): HydraToolLibraryResult<HydraToolSummary> = mutate {
        if (!HydraToolTitlePolicy.isValid(title)) {
            return@mutate failure(HydraToolLibraryFailure.INVALID_TOOL)
        }
        val toolEntity = dao.read(toolId)
            ?: return@mutate failure(HydraToolLibraryFailure.NOT_FOUND)
        when (val loaded = decode(toolEntity)) {
            is HydraToolLibraryResult.Failure -> loaded
            is HydraToolLibraryResult.Success -> {
                // The document name must match the title, so the schema is revalidated with the
                // new name.
                val document = loaded.value.document.schema.copy(name = HydraText(title.trim()))
                val validated = validator.validate(document)
                if (validated is HydraSchemaResult.Failure) {
                    return@mutate failure(HydraToolLibraryFailure.REVALIDATION_FAILED)
                }
                val timestamp = now()
                // The ids in the copied entity are unchanged, so the associated data matches the
                // old row. lastOpenedAtEpochMs is carried over.
                val updated = encode(
                    toolEntity.copy(modifiedAtEpochMs = timestamp),
                    HydraToolPayload(
                        toolId,
                        loaded.value.summary.documentId,
                        title.trim(),
                        loaded.value.summary.description,
                        loaded.value.summary.blueprintOrigin,
                        (validated as HydraSchemaResult.Success).validatedDocument.schema,
                    ),
                ) ?: return@mutate failure(HydraToolLibraryFailure.ENCRYPTION_FAILED)
                dao.update(updated)
                HydraToolLibraryResult.Success(
                    loaded.value.summary.copy(title = title.trim(), modifiedAtEpochMs = timestamp),
                )
            }
        }
    }

    // Copies a tool under fresh tool and document ids. Creation time is reset, and last opened is
    // left empty by persistNew.
    suspend fun duplicate(
        toolId: String,
        copyPrefix: String,
    ): HydraToolLibraryResult<HydraLoadedTool> = mutate {
        val entity = dao.read(toolId)
            ?: return@mutate failure(HydraToolLibraryFailure.NOT_FOUND)
        val source = when (val loaded = decode(entity)) {
            is HydraToolLibraryResult.Failure -> return@mutate loaded
            is HydraToolLibraryResult.Success -> loaded.value
        }
        val newToolId = "tool_${nextId().take(32)}"
        val newDocumentId = "tool_${nextId().take(24)}"
        // Joined with a space and trimmed, then cut to 160 characters. An empty prefix with
        // "Notes" gives " Notes", which trims to "Notes".
        val newTitle = "$copyPrefix ${source.summary.title}".trim().take(MAX_TITLE_LENGTH)
        val revalidated = validator.validate(
            source.document.schema.copy(id = newDocumentId, name = HydraText(newTitle)),
        )
        if (revalidated is HydraSchemaResult.Failure) {
            return@mutate failure(HydraToolLibraryFailure.REVALIDATION_FAILED)
        }
        persistNew(
            toolId = newToolId,
            documentId = newDocumentId,
            title = newTitle,
            description = source.summary.description,
            blueprintOrigin = source.summary.blueprintOrigin,
            schema = (revalidated as HydraSchemaResult.Success).validatedDocument.schema,
            timestamp = now(),
        )
    }

    // Reading the row first gives the document id whose records are removed along with the tool.
    suspend fun delete(toolId: String): HydraToolLibraryResult<Unit> = mutate {
        // The tool row and its document's records are deleted in one transaction, so the deletion
        // is all or nothing.
        database.withTransaction {
            val entity = dao.read(toolId)
            // A delete count of 0 is also reported as NOT_FOUND.
            if (entity == null || dao.delete(toolId) == 0) {
                failure(HydraToolLibraryFailure.NOT_FOUND)
            } else {
                database.recordDao().deleteDocument(entity.documentId)
                HydraToolLibraryResult.Success(Unit)
            }
        }
    }

    // Returns the stored record count for a document id without the mutex or any decoding.
    suspend fun recordCount(documentId: String): Int = withContext(ioDispatcher) {
        database.recordDao().countDocument(documentId)
    }

    fun close() {
        // Open before closing, for the reason given in RoomHydraLocalStore.close().
        database.openHelper.writableDatabase
        database.close()
    }

    // Builds a new row with created and modified both set to timestamp and lastOpened null. The
    // empty nonce and ciphertext arrays are only placeholders that encode replaces.
    private suspend fun persistNew(
        toolId: String,
        documentId: String,
        title: String,
        description: String?,
        blueprintOrigin: String?,
        schema: HydraDocument,
        timestamp: Long,
    ): HydraToolLibraryResult<HydraLoadedTool> {
        val encoded = encode(
            HydraToolEntity(
                toolId,
                documentId,
                timestamp,
                timestamp,
                null,
                TOOL_PAYLOAD_VERSION,
                ByteArray(0),
                ByteArray(0),
            ),
            HydraToolPayload(toolId, documentId, title, description, blueprintOrigin, schema),
        ) ?: return failure(HydraToolLibraryFailure.ENCRYPTION_FAILED)
        dao.insert(encoded)
        // The inserted row is decoded back, so the caller gets the same upgraded, validated tool
        // that a later open would return.
        return decode(encoded)
    }

    // Returns null if serializing fails, if the payload is too large or if encryption fails.
    // Callers report all three cases as ENCRYPTION_FAILED.
    private fun encode(
        base: HydraToolEntity,
        payload: HydraToolPayload,
    ): HydraToolEntity? {
        val bytes = try {
            json.encodeToString(HydraToolPayload.serializer(), payload).toByteArray()
        } catch (_: SerializationException) {
            return null
        }
        if (bytes.size > MAX_PERSISTED_PAYLOAD_BYTES) return null
        // The same version is written by persistNew and required by decode; changing it makes every
        // stored tool unreadable.
        val aad = HydraToolAad.encode(base.toolId, base.documentId, TOOL_PAYLOAD_VERSION)
        // The cipher output is copied into the entity, so the stored row has its own arrays.
        return when (val encrypted = cipher.encrypt(bytes, aad)) {
            is HydraCryptoResult.Failure -> null
            is HydraCryptoResult.Success -> base.copy(
                nonce = encrypted.value.nonce.copyOf(),
                ciphertext = encrypted.value.ciphertext.copyOf(),
            )
        }
    }

    // Turns a stored row into a loaded tool. Each step that fails returns its own failure code and
    // ends the load.
    private fun decode(entity: HydraToolEntity): HydraToolLibraryResult<HydraLoadedTool> {
        // The version is checked before decrypting. By the decrypt step, the entity's version
        // equals the constant that encode used in the associated data.
        if (entity.payloadFormatVersion != TOOL_PAYLOAD_VERSION) {
            return failure(HydraToolLibraryFailure.CORRUPT_PAYLOAD)
        }
        // The cipher is given copies, so the entity's arrays are left untouched by whatever it
        // does with them.
        val plaintext = when (
            val decrypted = cipher.decrypt(
                HydraEncryptedPayload(
                    entity.nonce.copyOf(),
                    entity.ciphertext.copyOf(),
                ),
                HydraToolAad.encode(
                    entity.toolId,
                    entity.documentId,
                    entity.payloadFormatVersion,
                ),
            )
        ) {
            is HydraCryptoResult.Failure -> return failure(decrypted.code.toFailure())
            is HydraCryptoResult.Success -> decrypted.value
        }
        // Decrypted data over the persisted size limit cannot have come from encode, so it is
        // treated as corrupt.
        if (plaintext.size > MAX_PERSISTED_PAYLOAD_BYTES) {
            return failure(HydraToolLibraryFailure.CORRUPT_PAYLOAD)
        }
        val payload = try {
            json.decodeFromString(HydraToolPayload.serializer(), plaintext.toString(Charsets.UTF_8))
        } catch (_: SerializationException) {
            return failure(HydraToolLibraryFailure.CORRUPT_PAYLOAD)
        } catch (_: IllegalArgumentException) {
            return failure(HydraToolLibraryFailure.CORRUPT_PAYLOAD)
        }
        // The decrypted payload must belong to the row it was stored in.
        if (payload.toolId != entity.toolId ||
            payload.documentId != entity.documentId ||
            payload.document.id != entity.documentId
        ) {
            // A payload whose ids do not match its row is reported like a cipher authentication
            // failure.
            return failure(HydraToolLibraryFailure.AUTHENTICATION_FAILED)
        }
        // Older document layouts are upgraded in memory only. The upgraded form is not written
        // back to the row.
        val document = HydraDocumentLayoutUpgrade.upgrade(payload.document)
        val validated = validator.validate(document)
        if (validated is HydraSchemaResult.Failure) {
            return failure(HydraToolLibraryFailure.REVALIDATION_FAILED)
        }
        // Timestamps come from the plain row columns. Title, description and origin come from the
        // encrypted payload.
        return HydraToolLibraryResult.Success(
            HydraLoadedTool(
                summary = HydraToolSummary(
                    toolId = entity.toolId,
                    documentId = entity.documentId,
                    title = payload.title,
                    description = payload.description,
                    createdAtEpochMs = entity.createdAtEpochMs,
                    modifiedAtEpochMs = entity.modifiedAtEpochMs,
                    lastOpenedAtEpochMs = entity.lastOpenedAtEpochMs,
                    blueprintOrigin = payload.blueprintOrigin,
                ),
                document = (validated as HydraSchemaResult.Success).validatedDocument,
            ),
        )
    }

    // Serialises all writes; the lock is not reentrant.
    private suspend fun <T> mutate(
        block: suspend () -> HydraToolLibraryResult<T>,
    ): HydraToolLibraryResult<T> = mutations.withLock { onIo(block) }

    private suspend fun <T> onIo(
        block: suspend () -> HydraToolLibraryResult<T>,
    ): HydraToolLibraryResult<T> = withContext(ioDispatcher) { block() }

    // Crypto errors are mapped to library failures. An unavailable key, an invalidated key and a
    // failed decryption all become DECRYPTION_FAILED.
    private fun HydraCryptoErrorCode.toFailure(): HydraToolLibraryFailure = when (this) {
        HydraCryptoErrorCode.AUTHENTICATION_FAILED -> HydraToolLibraryFailure.AUTHENTICATION_FAILED
        HydraCryptoErrorCode.KEY_UNAVAILABLE,
        HydraCryptoErrorCode.KEY_INVALIDATED,
        HydraCryptoErrorCode.DECRYPTION_FAILED -> HydraToolLibraryFailure.DECRYPTION_FAILED
        HydraCryptoErrorCode.ENCRYPTION_FAILED -> HydraToolLibraryFailure.ENCRYPTION_FAILED
    }

    private fun <T> failure(reason: HydraToolLibraryFailure): HydraToolLibraryResult<T> =
        HydraToolLibraryResult.Failure(reason)

    private companion object {
        // This limit caps search queries in list and the titles of duplicated tools.
        const val MAX_TITLE_LENGTH = 160
    }
}

/**
 * Filters and sorts summaries that are already loaded. The title is lowercased but the query is
 * not, so only a lowercase query can match. Descriptions are not searched.
 */
internal fun filterAndSortTools(
    tools: List<HydraToolSummary>,
    normalizedQuery: String,
    sort: HydraToolSort,
): List<HydraToolSummary> {
    val filtered = tools.filter { tool ->
        normalizedQuery.isEmpty() || tool.title.lowercase().contains(normalizedQuery)
    }
    return when (sort) {
        // RECENT here uses last opened when it is set, and modified only otherwise, rather than
        // the later of the two. A tool opened at 50 and modified at 300 sorts by 50 here but by
        // 300 in list.
        HydraToolSort.RECENT -> filtered.sortedWith(
            compareByDescending<HydraToolSummary> { it.lastOpenedAtEpochMs ?: it.modifiedAtEpochMs }
                .thenBy { it.title.lowercase() },
        )
        // Names are compared with a case-insensitive comparator and no tie-breaker, so equal names
        // keep their filtered order because the sort is stable.
        HydraToolSort.NAME -> filtered.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        HydraToolSort.MODIFIED -> filtered.sortedByDescending { it.modifiedAtEpochMs }
    }
}
