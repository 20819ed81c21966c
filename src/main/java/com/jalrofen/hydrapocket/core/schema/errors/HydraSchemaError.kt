/*
 * Describes one schema problem by code, location path and message; severity defaults to ERROR.
 */
package com.jalrofen.hydrapocket.core.schema.errors

data class HydraSchemaError(
    val code: HydraSchemaErrorCode,
    val path: String,
    val message: String,
    val severity: HydraSchemaErrorSeverity = HydraSchemaErrorSeverity.ERROR,
)
