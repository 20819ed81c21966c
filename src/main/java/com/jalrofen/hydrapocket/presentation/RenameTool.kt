/*
 * Gives a tool a new title through the library, then runs refresh with the caller's query, sort,
 * list and feedback states.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal suspend fun renameTool(
    library: RoomHydraToolLibrary,
    tool: HydraToolSummary,
    title: String,
    scope: CoroutineScope,
    query: MutableState<String>,
    sort: MutableState<HydraToolSort>,
    tools: MutableState<List<HydraToolSummary>>,
    feedback: MutableState<Boolean>
) {

    // The title is passed on as given and the result is not read, so refresh follows once rename
    // returns.
    library.rename(
        toolId = tool.toolId,
        title = title
    )
    refresh(
        scope,
        library,
        query,
        sort,
        tools,
        feedback
    )
}
