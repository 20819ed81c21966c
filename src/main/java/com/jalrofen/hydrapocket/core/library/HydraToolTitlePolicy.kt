package com.jalrofen.hydrapocket.core.library

import com.jalrofen.hydrapocket.core.schema.limits.HydraSchemaLimits

/** Bounds for the title and description a library tool is stored with. */
object HydraToolTitlePolicy {
    /** Titles are stored trimmed; a duplicate's title is cut to this length too. */
    private const val MAX_TITLE_LENGTH = 160

    fun isValid(title: String): Boolean =
        title.isNotBlank() && title.trim().length <= MAX_TITLE_LENGTH

    /** A description is optional; when present it is held to the schema's text limit. */
    fun isValidDescription(description: String?): Boolean =
        description == null || description.length <= HydraSchemaLimits.MAX_TEXT_LENGTH
}
