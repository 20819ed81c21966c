/*
 * Models the outcome of building a creation draft: a value is either a ready draft or a creation
 * error.
 */
package com.jalrofen.hydrapocket.core.creation.engine

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationError

sealed interface DraftResult {
    data class Ready(val draft: HydraCreationDraft) : DraftResult
    data class Failure(val error: HydraCreationError) : DraftResult
}
