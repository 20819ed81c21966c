/*
 * Reports whether a free-text edit mapped to a draft command; NotRecognized carries nothing to
 * apply.
 */
package com.jalrofen.hydrapocket.core.creation.intent

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand

sealed interface EditInterpretation {
    data class Recognized(val command: HydraCreationCommand) : EditInterpretation
    data object NotRecognized : EditInterpretation
}
