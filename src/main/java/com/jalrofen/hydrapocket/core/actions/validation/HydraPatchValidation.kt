/*
 * Outcome of validating a record patch: either a ValidatedHydraRecordPatch or one
 * HydraActionError, sealed so callers can branch exhaustively without an else case.
 */
package com.jalrofen.hydrapocket.core.actions.validation

import com.jalrofen.hydrapocket.core.actions.model.ValidatedHydraRecordPatch
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError

public sealed interface HydraPatchValidation {

    public data class Valid(
        val patch: ValidatedHydraRecordPatch,
    ) : HydraPatchValidation

    public data class Invalid(
        val error: HydraActionError,
    ) : HydraPatchValidation
}
