/*
 * Carries the outcome of intent routing: either a ranked list of blueprint suggestions or a single
 * creation error.
 */
package com.jalrofen.hydrapocket.core.creation.intent

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationError
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

sealed interface IntentRoutingResult {
    data class Ready(val suggestions: List<HydraCreationSuggestion>) : IntentRoutingResult
    data class Failure(val error: HydraCreationError) : IntentRoutingResult
}
