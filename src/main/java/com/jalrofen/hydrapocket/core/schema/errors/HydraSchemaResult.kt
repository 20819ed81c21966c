/*
 * Outcome of schema processing: either a validated document or a list of errors, never both.
 */
package com.jalrofen.hydrapocket.core.schema.errors

import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

sealed interface HydraSchemaResult {
    data class Success(val validatedDocument: ValidatedHydraDocument) : HydraSchemaResult

    data class Failure(val errors: List<HydraSchemaError>) : HydraSchemaResult
}
