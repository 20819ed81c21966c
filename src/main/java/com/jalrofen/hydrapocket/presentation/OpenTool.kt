/*
 * Opens a stored tool by id and, on success, switches the app destination to that tool's screen;
 * on failure it only sets the feedback flag.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

@Suppress("LongParameterList")
internal suspend fun openTool(
    library: RoomHydraToolLibrary,
    tool: HydraToolSummary,
    destination: MutableState<AppDestination>,
    feedback: MutableState<Boolean>
) {

    // A failure leaves the destination unchanged, so the user stays on the current screen.
    when (val result = library.open(tool.toolId)) {
        is HydraToolLibraryResult.Success ->
            destination.value = AppDestination.Tool(result.value)

        is HydraToolLibraryResult.Failure ->
            feedback.value = true
    }
}
