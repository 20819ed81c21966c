/*
 * Maps an index to its item in items, then to that item's content type.
 */
package com.jalrofen.hydrapocket.presentation

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
