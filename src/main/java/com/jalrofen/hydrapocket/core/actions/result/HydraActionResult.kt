/*
 * Success wraps an outcome and Failure wraps an error, so callers match on exactly these two
 * cases.
 */
package com.jalrofen.hydrapocket.core.actions.result

sealed interface HydraActionResult {
    data class Success(val outcome: HydraActionOutcome) : HydraActionResult

    data class Failure(val error: HydraActionError) : HydraActionResult
}
