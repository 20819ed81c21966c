/*
 * Reasons a HydraActionError can report, covering concurrency, lookup, type, validation, limit,
 * access, navigation, filter, sort and store failures.
 */
package com.jalrofen.hydrapocket.core.actions.result

enum class HydraActionErrorCode {
    ACTION_IN_PROGRESS,
    UNKNOWN_ACTION,
    ACTION_NOT_EXECUTABLE_V1,
    INVALID_REQUEST,
    UNKNOWN_ENTITY,
    UNKNOWN_FIELD,
    UNKNOWN_RECORD,
    TYPE_MISMATCH,
    READ_ONLY_FIELD,
    VALIDATION_FAILED,
    LIMIT_EXCEEDED,
    CROSS_APP_ACCESS_DENIED,
    INVALID_NAVIGATION_TARGET,
    INVALID_FILTER,
    INVALID_SORT,
    STORE_FAILURE_INTERNAL,
}
