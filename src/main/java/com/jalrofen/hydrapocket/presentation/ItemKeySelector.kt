/*
 * Turns a per-item key function into an index lookup; an out-of-range index makes List.get throw.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

class ItemKeySelector(
    private val key: (HydraToolSummary) -> Any,
    private val items: List<HydraToolSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
