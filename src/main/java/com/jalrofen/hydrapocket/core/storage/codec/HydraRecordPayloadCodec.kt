/*
 * Converts a map of field ids to typed record values into a size-limited JSON byte payload, and
 * converts such a payload back into the map. encode first validates the map, then turns each value
 * into a persisted entry with a type tag and one filled slot, wraps the entries with the current
 * payload version and checks the byte size of the result. decode checks the byte size first,
 * parses strictly, then checks the version, the field count, each key and each entry's slots. It
 * then runs the same domain validation that encode uses. Expected failures come back as error
 * codes in a result object.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.storage.PERSISTED_PAYLOAD_VERSION
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
internal class HydraRecordPayloadCodec {
    /**
     * These settings reject unknown keys, lenient syntax, value coercion and NaN or Infinity
     * literals, so any payload of the wrong shape throws SerializationException, which is reported
     * as CORRUPT. encodeDefaults and explicitNulls make every property appear in the output, even
     * when it is null.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        isLenient = false
        coerceInputValues = false
        explicitNulls = true
        allowSpecialFloatingPointValues = false
        encodeDefaults = true
    }

    fun encode(values: Map<String, HydraRecordValue>): HydraPayloadResult<ByteArray> {
        // Validation runs before serialization, so invalid input never reaches the serializer, and
        // the code of the first failing check is returned.
        validateDomain(values)?.let { return HydraPayloadResult.Failure(it) }
        return try {
            val payload = PersistedRecordPayload(
                version = PERSISTED_PAYLOAD_VERSION,
                fields = values.mapValues { (_, value) -> value.toPersisted() },
            )
            val bytes = json.encodeToString(payload).encodeToByteArray()
            // The limit counts encoded UTF-8 bytes, not characters, so a valid map can still fail:
            // 128 fields of 4,000 three-byte characters come to about 1,536,000 bytes, which is
            // above 1,048,576.
            if (bytes.size > MAX_PAYLOAD_BYTES) {
                HydraPayloadResult.Failure(HydraPayloadErrorCode.LIMIT_EXCEEDED)
            } else {
                HydraPayloadResult.Success(bytes)
            }
        } catch (_: SerializationException) {
            HydraPayloadResult.Failure(HydraPayloadErrorCode.CORRUPT)
        }
    }

    fun decode(bytes: ByteArray): HydraPayloadResult<Map<String, HydraRecordValue>> {
        // Empty input is reported as LIMIT_EXCEEDED rather than CORRUPT, and oversized input is
        // rejected before any text is decoded or parsed.
        if (bytes.isEmpty() || bytes.size > MAX_PAYLOAD_BYTES) {
            return HydraPayloadResult.Failure(HydraPayloadErrorCode.LIMIT_EXCEEDED)
        }
        return try {
            // decodeToString with no arguments replaces malformed UTF-8 with replacement
            // characters instead of throwing, so bad bytes surface later as parse or key failures.
            val payload = json.decodeFromString<PersistedRecordPayload>(bytes.decodeToString())
            // Only the exact current version is accepted, so both older and newer payloads are
            // rejected.
            if (payload.version != PERSISTED_PAYLOAD_VERSION) {
                return HydraPayloadResult.Failure(HydraPayloadErrorCode.UNSUPPORTED_VERSION)
            }
            if (payload.fields.size > MAX_FIELDS) {
                return HydraPayloadResult.Failure(HydraPayloadErrorCode.LIMIT_EXCEEDED)
            }
            // A linked map keeps the entries in payload order, and toMap below returns a read-only
            // copy that keeps the same order.
            val values = linkedMapOf<String, HydraRecordValue>()
            payload.fields.forEach { (key, persisted) ->
                if (!safeFieldId.matches(key)) {
                    return HydraPayloadResult.Failure(HydraPayloadErrorCode.CORRUPT)
                }
                values[key] = persisted.toDomain()
                    ?: return HydraPayloadResult.Failure(HydraPayloadErrorCode.UNSUPPORTED_TYPE)
            }
            // This check catches values that parsed but break the domain rules. For example, a
            // 5,000-character TEXT field decodes but fails here with LIMIT_EXCEEDED.
            validateDomain(values)?.let { return HydraPayloadResult.Failure(it) }
            HydraPayloadResult.Success(values.toMap())
        } catch (_: SerializationException) {
            HydraPayloadResult.Failure(HydraPayloadErrorCode.CORRUPT)
        } catch (_: IllegalArgumentException) {
            HydraPayloadResult.Failure(HydraPayloadErrorCode.CORRUPT)
        }
    }

    /**
     * Returns the code of the first failed check, or null if all checks pass. The field count is
     * checked first, then for each entry the key, finiteness and text length, in that order.
     */
    private fun validateDomain(values: Map<String, HydraRecordValue>): HydraPayloadErrorCode? {
        if (values.size > MAX_FIELDS) return HydraPayloadErrorCode.LIMIT_EXCEEDED
        values.forEach { (key, value) ->
            if (!safeFieldId.matches(key)) return HydraPayloadErrorCode.CORRUPT
            when (value) {
                is HydraRecordValue.Decimal -> if (!value.value.isFinite()) return HydraPayloadErrorCode.NON_FINITE
                is HydraRecordValue.Currency -> if (!value.value.isFinite()) return HydraPayloadErrorCode.NON_FINITE
                is HydraRecordValue.Percent -> if (!value.value.isFinite()) return HydraPayloadErrorCode.NON_FINITE
                else -> Unit
            }
            // Length is counted in UTF-16 chars and applies to every kind that textValue maps to a
            // string, including date and option ids.
            if (value.textValue()?.let { it.length > MAX_TEXT_LENGTH } == true) {
                return HydraPayloadErrorCode.LIMIT_EXCEEDED
            }
        }
        return null
    }

    /**
     * Numeric and boolean kinds return null, so they skip the text-length check.
     */
    private fun HydraRecordValue.textValue(): String? = when (this) {
        is HydraRecordValue.Text -> value
        is HydraRecordValue.MultilineText -> value
        is HydraRecordValue.Date -> iso8601
        is HydraRecordValue.DateTime -> iso8601
        is HydraRecordValue.Enum -> optionId
        is HydraRecordValue.Status -> optionId
        else -> null
    }

    /**
     * Several kinds share a slot: the text slot holds Date, DateTime, Enum and Status, and the
     * decimal slot holds Currency and Percent. Only the type tag tells them apart when decoding.
     */
    private fun HydraRecordValue.toPersisted(): PersistedFieldValue = when (this) {
        is HydraRecordValue.Text -> PersistedFieldValue(PersistedValueType.TEXT, text = value)
        is HydraRecordValue.MultilineText -> PersistedFieldValue(PersistedValueType.MULTILINE_TEXT, text = value)
        is HydraRecordValue.Integer -> PersistedFieldValue(PersistedValueType.INTEGER, integer = value)
        is HydraRecordValue.Decimal -> PersistedFieldValue(PersistedValueType.DECIMAL, decimal = value)
        is HydraRecordValue.Boolean -> PersistedFieldValue(PersistedValueType.BOOLEAN, boolean = value)
        is HydraRecordValue.Date -> PersistedFieldValue(PersistedValueType.DATE, text = iso8601)
        is HydraRecordValue.DateTime -> PersistedFieldValue(PersistedValueType.DATETIME, text = iso8601)
        is HydraRecordValue.Enum -> PersistedFieldValue(PersistedValueType.ENUM, text = optionId)
        is HydraRecordValue.Status -> PersistedFieldValue(PersistedValueType.STATUS, text = optionId)
        is HydraRecordValue.Currency -> PersistedFieldValue(PersistedValueType.CURRENCY, decimal = value)
        is HydraRecordValue.Percent -> PersistedFieldValue(PersistedValueType.PERCENT, decimal = value)
    }

    private fun PersistedFieldValue.toDomain(): HydraRecordValue? {
        // Running the slot check first means an entry with an extra non-null slot yields null even
        // when its own slot is filled.
        if (!hasOnlyExpectedSlot()) return null
        return when (type) {
            PersistedValueType.TEXT -> HydraRecordValue.Text(text ?: return null)
            PersistedValueType.MULTILINE_TEXT -> HydraRecordValue.MultilineText(text ?: return null)
            PersistedValueType.INTEGER -> HydraRecordValue.Integer(integer ?: return null)
            PersistedValueType.DECIMAL -> HydraRecordValue.Decimal(decimal ?: return null)
            PersistedValueType.BOOLEAN -> HydraRecordValue.Boolean(boolean ?: return null)
            PersistedValueType.DATE -> HydraRecordValue.Date(text ?: return null)
            PersistedValueType.DATETIME -> HydraRecordValue.DateTime(text ?: return null)
            PersistedValueType.ENUM -> HydraRecordValue.Enum(text ?: return null)
            PersistedValueType.STATUS -> HydraRecordValue.Status(text ?: return null)
            PersistedValueType.CURRENCY -> HydraRecordValue.Currency(decimal ?: return null)
            PersistedValueType.PERCENT -> HydraRecordValue.Percent(decimal ?: return null)
        }
    }

    // Only the slot belonging to the declared type may be set; all others must be null.
    private fun PersistedFieldValue.hasOnlyExpectedSlot(): Boolean {
        // For example, a DATE entry with both text and integer set fails this check, and decode
        // then reports UNSUPPORTED_TYPE.
        return when (type) {
            PersistedValueType.TEXT,
            PersistedValueType.MULTILINE_TEXT,
            PersistedValueType.DATE,
            PersistedValueType.DATETIME,
            PersistedValueType.ENUM,
            PersistedValueType.STATUS,
            -> text != null && integer == null && decimal == null && boolean == null
            PersistedValueType.INTEGER -> integer != null && text == null && decimal == null && boolean == null
            PersistedValueType.DECIMAL,
            PersistedValueType.CURRENCY,
            PersistedValueType.PERCENT,
            -> decimal != null && text == null && integer == null && boolean == null
            PersistedValueType.BOOLEAN -> boolean != null && text == null && integer == null && decimal == null
        }
    }

    private companion object {
        /**
         * This is 1 MiB, the bound used for both encoded output and decode input.
         */
        private const val MAX_PAYLOAD_BYTES: Int = 1_048_576
        private const val MAX_FIELDS: Int = 128
        private const val MAX_TEXT_LENGTH: Int = 4_000
        /**
         * A key must start with a lowercase letter, followed by up to 63 lowercase letters, digits
         * or underscores, giving 1 to 64 characters. "field_1" passes, while "1field" and "Field"
         * fail.
         */
        val safeFieldId = Regex("^[a-z][a-z0-9_]{0,63}$")
    }
}
