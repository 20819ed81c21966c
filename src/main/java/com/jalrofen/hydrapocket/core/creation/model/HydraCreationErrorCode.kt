/*
 * Lists the failure reasons that a HydraCreationError can carry as its code.
 */
package com.jalrofen.hydrapocket.core.creation.model

public enum class HydraCreationErrorCode {
    EMPTY_GOAL,
    INPUT_LIMIT_EXCEEDED,
    UNKNOWN_BLUEPRINT,
    INVALID_COMMAND,
    LIMIT_EXCEEDED,
    SCHEMA_REJECTED,
    UNSUPPORTED_CONFIGURATION,
}
