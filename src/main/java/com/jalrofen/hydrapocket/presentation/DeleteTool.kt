/*
 * Deletes a tool by its id, then runs refresh with the caller's query, sort, list and feedback
 * states.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal suspend fun deleteTool(
    library: RoomHydraToolLibrary,
    tool: HydraToolSummary,
    scope: CoroutineScope,
    query: MutableState<String>,
    sort: MutableState<HydraToolSort>,
    tools: MutableState<List<HydraToolSummary>>,
    feedback: MutableState<Boolean>
) {

    // Whatever delete returns is not checked, so refresh follows as long as the call returns
    // without throwing.
    library.delete(tool.toolId)
    refresh(
        scope,
        library,
        query,
        sort,
        tools,
        feedback
    )
}
