/*
 * Fixed ceilings for action processing; ValidatedHydraActionRequest.from rejects Save and Update
 * arguments whose values exceed MAX_FIELDS_PER_MUTATION.
 */
package com.jalrofen.hydrapocket.core.actions.policy

object HydraActionLimits {
    const val MAX_RECORDS_PROCESSED = 1_000
    const val MAX_RESULTS = 500
    const val MAX_RECORDS_PER_NAMESPACE = 1_000
    const val MAX_FILTERS_PER_ACTION = 128
    const val MAX_SORTS_PER_ACTION = 32
    const val MAX_FIELDS_PER_MUTATION = 128
    const val MAX_TEXT_LENGTH = 4_000
}
