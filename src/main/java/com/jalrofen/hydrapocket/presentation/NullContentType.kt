/*
 * Returns null for any item, giving every item the same content type.
 */
package com.jalrofen.hydrapocket.presentation

class NullContentType : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
