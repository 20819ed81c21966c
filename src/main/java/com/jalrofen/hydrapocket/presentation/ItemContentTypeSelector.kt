/*
 * Adapts a per-item content-type function into an index lookup over a fixed list of tool
 * summaries.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

class ItemContentTypeSelector(
    private val contentType: (HydraToolSummary) -> Any?,
    private val items: List<HydraToolSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
