/*
 * A content-type function that returns null for every summary, whatever its fields.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraToolSummary

object NullContentTypeSelector : (HydraToolSummary) -> Any? {
    override fun invoke(item: HydraToolSummary): Any? = null
}
