/*
 * Stores a successful creation result as a new library entry, then either moves the app to that
 * entry's tool screen or, when the library reports failure, raises the feedback flag and returns
 * to the library screen. The query, sort, list and feedback states belong to the caller's Compose
 * state; this function writes them and hands them on to refresh.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal suspend fun createTool(
    library: RoomHydraToolLibrary,
    creation: HydraCreationResult.Success,
    scope: CoroutineScope,
    query: MutableState<String>,
    sort: MutableState<HydraToolSort>,
    tools: MutableState<List<HydraToolSummary>>,
    feedback: MutableState<Boolean>,
    destination: MutableState<AppDestination>
) {

    // The document, the summary's tool name as title and the metadata's blueprint id all come from
    // the same success value.
    when (val result = library.create(
        document = creation.document,
        title = creation.summary.toolName,
        blueprintOrigin = creation.metadata.blueprintId
    )) {
        is HydraToolLibraryResult.Success -> {
            refresh(
                scope,
                library,
                query,
                sort,
                tools,
                feedback
            )
            destination.value = AppDestination.Tool(result.value)
        }

        // Saving failed: report it and fall back to the library screen.
        is HydraToolLibraryResult.Failure -> {
            feedback.value = true
            destination.value = AppDestination.Library
        }
    }
}
