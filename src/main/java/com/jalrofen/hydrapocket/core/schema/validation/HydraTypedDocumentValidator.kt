/*
 * Wraps schema validation as a HydraSchemaResult. It calls ValidatedHydraDocument.create with the
 * injected validator, then maps Accepted to Success and Rejected to Failure.
 */
package com.jalrofen.hydrapocket.core.schema.validation

import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument

public class HydraTypedDocumentValidator(
    private val validator: HydraSchemaValidator = HydraSchemaValidator(),
) {
    public fun validate(candidate: HydraDocument): HydraSchemaResult =
        when (val attempt = ValidatedHydraDocument.create(candidate, validator)) {
            is ValidationAttempt.Accepted -> HydraSchemaResult.Success(attempt.document)
            is ValidationAttempt.Rejected -> HydraSchemaResult.Failure(attempt.errors)
        }
}
