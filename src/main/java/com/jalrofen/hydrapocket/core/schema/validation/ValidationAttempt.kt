/*
 * Result of ValidatedHydraDocument.create. Accepted carries the wrapped document, and Rejected
 * carries the errors, which create only returns when the list is non-empty.
 */
package com.jalrofen.hydrapocket.core.schema.validation

import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaError

public sealed interface ValidationAttempt {
    data class Accepted(
        val document: ValidatedHydraDocument,
    ) : ValidationAttempt

    data class Rejected(
        val errors: List<HydraSchemaError>,
    ) : ValidationAttempt
}
