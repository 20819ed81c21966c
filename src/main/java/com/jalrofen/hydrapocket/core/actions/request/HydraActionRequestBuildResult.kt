/*
 * Outcome of building an action request: either a Ready validated request or a Failure carrying
 * one HydraActionError with code, path and message.
 */
package com.jalrofen.hydrapocket.core.actions.request

import com.jalrofen.hydrapocket.core.actions.result.HydraActionError

sealed interface HydraActionRequestBuildResult {
    data class Ready(val request: ValidatedHydraActionRequest) : HydraActionRequestBuildResult
    data class Failure(val error: HydraActionError) : HydraActionRequestBuildResult
}
