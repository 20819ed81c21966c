/*
 * Describes a failed creation with a code and a message, plus any schema errors, which default to
 * an empty list.
 */
package com.jalrofen.hydrapocket.core.creation.model

import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaError

public data class HydraCreationError(
    public val code: HydraCreationErrorCode,
    public val safeMessage: String,
    public val schemaErrors: List<HydraSchemaError> = emptyList(),
)
