/*
 * Outcome of validating a mutation: a sealed choice between accepted values keyed by String and
 * one error, so a when over it is exhaustive.
 */
package com.jalrofen.hydrapocket.core.actions.validation

import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError

public sealed interface HydraMutationValidation {

    public data class Valid(
        val values: Map<String, HydraRecordValue>,
    ) : HydraMutationValidation

    public data class Invalid(
        val error: HydraActionError,
    ) : HydraMutationValidation
}
