/*
 * Turns schema JSON text into either a validated document or a list of errors, running the
 * cheapest checks first. The input must pass the byte limit and the bracket scan of
 * HydraJsonDepthGuard before it is parsed into a tree. The parser then checks that schemaVersion
 * is an integer, decodes the tree with a strict Json instance and hands the result to
 * ValidatedHydraDocument.create with the validator. Every failure before validation returns at
 * once as a single error at "$" or "$.schemaVersion", and only validation can return several
 * errors.
 */
package com.jalrofen.hydrapocket.core.schema.serialization

import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaError
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaErrorCode
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.model.SUPPORTED_SCHEMA_VERSION
import com.jalrofen.hydrapocket.core.schema.validation.HydraSchemaValidator
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.core.schema.validation.ValidationAttempt
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Takes the tree-parsing step as a function, so a caller can change how text becomes a
 * JsonElement. parse catches only SerializationException and IllegalArgumentException from that
 * function.
 */
internal class HydraSchemaParser(
    private val validator: HydraSchemaValidator,
    private val parseJsonTree: (Json, String) -> JsonElement,
) {
    /**
     * Default wiring: a new validator, and kotlinx's parseToJsonElement called with this class's
     * json instance.
     */
    constructor(validator: HydraSchemaValidator = HydraSchemaValidator()) : this(
        validator = validator,
        parseJsonTree = { json, input ->
            json.parseToJsonElement(input)
        },
    )

    /**
     * Strict settings: unknown keys make decoding fail, which feeds the UNKNOWN_PROPERTY mapping
     * below. Polymorphic types are chosen by a "type" key, as with TitleComponent's "TITLE".
     */
    private val json = Json {
        ignoreUnknownKeys = false
        isLenient = false
        coerceInputValues = false
        explicitNulls = true
        classDiscriminator = "type"
    }

    fun parse(input: String): HydraSchemaResult {
        // Size is checked before the bracket scan, so oversized text is rejected without being
        // walked in full.
        if (HydraJsonDepthGuard.exceedsUtf8ByteLimit(input)) {
            return failure(
                code = HydraSchemaErrorCode.INPUT_TOO_LARGE,
                path = "$",
                message = "Schema input exceeds the byte limit",
            )
        }
        // Input nested deeper than 64 levels, or plainly broken, is rejected before any tree is
        // built.
        when (HydraJsonDepthGuard.scan(input)) {
            HydraJsonDepthGuard.Result.TooDeep -> return failure(
                code = HydraSchemaErrorCode.LIMIT_EXCEEDED,
                path = "$",
                message = "Schema JSON exceeds the nesting depth limit",
            )
            HydraJsonDepthGuard.Result.ObviouslyMalformed -> return failure(
                code = HydraSchemaErrorCode.MALFORMED_JSON,
                path = "$",
                message = "Schema JSON is malformed",
            )
            HydraJsonDepthGuard.Result.Safe -> Unit
        }

        val root = try {
            parseJsonTree(json, input)
        } catch (error: SerializationException) {
            return failure(
                code = HydraSchemaErrorCode.MALFORMED_JSON,
                path = "$",
                message = "Schema JSON is malformed",
            )
        } catch (error: IllegalArgumentException) {
            return failure(
                code = HydraSchemaErrorCode.MALFORMED_JSON,
                path = "$",
                message = "Schema JSON is malformed",
            )
        }

        // Valid JSON with an array or scalar at the top level, such as [1], still fails here.
        val rootObject = root as? JsonObject ?: return failure(
            code = HydraSchemaErrorCode.MALFORMED_JSON,
            path = "$",
            message = "Schema root must be an object",
        )
        val schemaVersionElement = rootObject["schemaVersion"] ?: return failure(
            code = HydraSchemaErrorCode.MISSING_SCHEMA_VERSION,
            path = "$.schemaVersion",
            message = "schemaVersion is required",
        )
        // Quoted numbers are not accepted as a schema version.
        val schemaVersion = try {
            // Examples: 1 gives 1; "1" is a string and becomes null; 1.5 and null give null. An
            // object or array makes jsonPrimitive throw, and the catch turns that into null. Every
            // null ends in UNSUPPORTED_SCHEMA_VERSION.
            schemaVersionElement.jsonPrimitive
                .takeUnless { it.isString }
                ?.intOrNull
        } catch (error: IllegalArgumentException) {
            null
        } ?: return failure(
            code = HydraSchemaErrorCode.UNSUPPORTED_SCHEMA_VERSION,
            path = "$.schemaVersion",
            message = "schemaVersion must be an integer",
        )
        // Only an exact match passes, so both lower and higher versions are rejected.
        if (schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            return failure(
                code = HydraSchemaErrorCode.UNSUPPORTED_SCHEMA_VERSION,
                path = "$.schemaVersion",
                message = "Schema version $schemaVersion is not supported",
            )
        }

        val document = try {
            // Decodes the tree that was already parsed, so the text is not parsed a second time.
            json.decodeFromJsonElement(HydraDocument.serializer(), root)
        } catch (error: SerializationException) {
            // The error code is derived from the serializer's exception message.
            val message = error.message.orEmpty()
            val unknownProperty = "Encountered an unknown key" in message
            // Order matters here: a message naming HydraComponent maps to UNSUPPORTED_COMPONENT
            // even if it also reports an unknown key. A message that matches none of the checks
            // becomes MALFORMED_JSON.
            val code = when {
                "HydraComponent" in message -> HydraSchemaErrorCode.UNSUPPORTED_COMPONENT
                "HydraAction" in message -> HydraSchemaErrorCode.UNSUPPORTED_ACTION
                "HydraCalculationNode" in message -> HydraSchemaErrorCode.INVALID_CALCULATION
                unknownProperty -> HydraSchemaErrorCode.UNKNOWN_PROPERTY
                else -> HydraSchemaErrorCode.MALFORMED_JSON
            }
            // The path stays "$" because the exception message is not mapped to a location.
            return failure(
                code = code,
                path = "$",
                message = when (code) {
                    HydraSchemaErrorCode.UNSUPPORTED_COMPONENT -> "Schema contains an unsupported component discriminator"
                    HydraSchemaErrorCode.UNSUPPORTED_ACTION -> "Schema contains an unsupported action discriminator"
                    HydraSchemaErrorCode.INVALID_CALCULATION -> "Schema contains an unsupported calculation discriminator"
                    HydraSchemaErrorCode.UNKNOWN_PROPERTY -> "Schema contains an unknown property"
                    else -> "Schema structure or discriminator is invalid"
                },
            )
        } catch (error: IllegalArgumentException) {
            return failure(
                code = HydraSchemaErrorCode.MALFORMED_JSON,
                path = "$",
                message = "Schema structure is invalid",
            )
        }

        // Decoding only proves structure; the validator decides acceptance, and its errors are
        // returned unchanged.
        return when (val attempt = ValidatedHydraDocument.create(document, validator)) {
            is ValidationAttempt.Accepted -> HydraSchemaResult.Success(attempt.document)
            is ValidationAttempt.Rejected -> HydraSchemaResult.Failure(attempt.errors)
        }
    }

    private fun failure(
        code: HydraSchemaErrorCode,
        path: String,
        message: String,
    ): HydraSchemaResult.Failure {
        // Wraps one error in a single-item list, the shape that every early return in parse uses.
        return HydraSchemaResult.Failure(
            errors = listOf(
                HydraSchemaError(
                    code = code,
                    path = path,
                    message = message,
                ),
            ),
        )
    }
}
