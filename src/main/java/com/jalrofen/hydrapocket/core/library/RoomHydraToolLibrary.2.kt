package com.jalrofen.hydrapocket.core.library

internal fun filterAndSortTools(
    tools: List<HydraToolSummary>,
    normalizedQuery: String,
    sort: HydraToolSort,
): List<HydraToolSummary> {
    // normalizedQuery must already be lowercase, since titles are lowercased before matching. An
    // empty query keeps every tool.
    val filtered = tools.filter { tool ->
        normalizedQuery.isEmpty() || tool.title.lowercase().contains(normalizedQuery)
    }
    return when (sort) {
        // Tools that were never opened fall back to their modified time. Equal times are ordered
        // by lowercase title.
        HydraToolSort.RECENT -> filtered.sortedWith(
            compareByDescending<HydraToolSummary> { it.lastOpenedAtEpochMs ?: it.modifiedAtEpochMs }
                .thenBy { it.title.lowercase() },
        )
        HydraToolSort.NAME -> filtered.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    }
}
