/*
 * Maps each suggestion to its blueprintId, returned as Any, through one shared stateless instance.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion

internal object BlueprintIdSelector : (HydraCreationSuggestion) -> Any {
    override fun invoke(suggestion: HydraCreationSuggestion): Any =
        suggestion.blueprintId
}
