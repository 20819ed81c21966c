/*
 * Callback that writes an error code into the shared feedback state. Passing null clears it, which
 * removes any feedback shown from that state.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode

internal class FeedbackUpdateHandler(
    private val feedbackState: MutableState<HydraCreationErrorCode?>,
) : (HydraCreationErrorCode?) -> Unit {
    override fun invoke(code: HydraCreationErrorCode?) {
        feedbackState.value = code
    }
}
