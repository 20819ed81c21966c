/*
 * Maps an index to its item in items, then to that item's key.
 */
package com.jalrofen.hydrapocket.presentation

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
