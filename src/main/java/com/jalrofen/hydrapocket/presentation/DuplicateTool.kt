/*
 * Copies a tool through the library using a prefix supplied by the caller, then runs refresh with
 * the caller's query, sort, list and feedback states.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.MutableState

import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal suspend fun duplicateTool(
    library: RoomHydraToolLibrary,
    tool: HydraToolSummary,
    prefix: String,
    scope: CoroutineScope,
    query: MutableState<String>,
    sort: MutableState<HydraToolSort>,
    tools: MutableState<List<HydraToolSummary>>,
    feedback: MutableState<Boolean>
) {

    // The return value is not read, so the copy is not opened here; refresh follows once duplicate
    // returns.
    library.duplicate(
        toolId = tool.toolId,
        copyPrefix = prefix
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
