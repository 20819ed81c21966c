/*
 * Checks whether a document's metadata holds the current layout version and, if not, rebuilds its
 * screens and actions from its entities. A missing key reads as null, so the document counts as
 * outdated.
 */
package com.jalrofen.hydrapocket.core.schema.layout

import com.jalrofen.hydrapocket.core.schema.model.HydraDocument

object HydraDocumentLayoutUpgrade {
    fun isUpToDate(document: HydraDocument): Boolean {
        return document.metadata[HydraToolLayout.LAYOUT_VERSION_METADATA_KEY] ==
            HydraToolLayout.LAYOUT_VERSION.toString()
    }

    fun upgrade(document: HydraDocument): HydraDocument {
        // Documents without entities come back unstamped, so isUpToDate stays false for them.
        if (isUpToDate(document) || document.entities.isEmpty()) return document
        return document.copy(
            metadata = document.metadata +
                (HydraToolLayout.LAYOUT_VERSION_METADATA_KEY to HydraToolLayout.LAYOUT_VERSION.toString()),
            screens = HydraToolLayout.screens(document.entities),
            actions = HydraToolLayout.actions(document.entities)
        )
    }
}
