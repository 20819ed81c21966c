/*
 * Enumerates the kinds of schema problem a HydraSchemaError can report, from raw input size and
 * JSON parsing through ids, references, types and capabilities.
 */
package com.jalrofen.hydrapocket.core.schema.errors

enum class HydraSchemaErrorCode {
    INPUT_TOO_LARGE,
    MALFORMED_JSON,
    MISSING_SCHEMA_VERSION,
    UNSUPPORTED_SCHEMA_VERSION,
    UNKNOWN_PROPERTY,
    INVALID_ID,
    DUPLICATE_ID,
    LIMIT_EXCEEDED,
    INVALID_TEXT,
    INVALID_FIELD,
    UNKNOWN_ENTITY,
    UNKNOWN_FIELD,
    UNKNOWN_SCREEN,
    UNSUPPORTED_COMPONENT,
    UNSUPPORTED_ACTION,
    TYPE_MISMATCH,
    INVALID_RELATION,
    INVALID_FILTER,
    INVALID_SORT,
    INVALID_CALCULATION,
    INVALID_ACTION,
    CAPABILITY_MISSING,
}
