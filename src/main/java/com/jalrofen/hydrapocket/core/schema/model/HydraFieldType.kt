/*
 * Serializable set of eleven field kinds; kotlinx.serialization encodes each constant by its
 * declared name by default.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraFieldType {
    TEXT,
    MULTILINE_TEXT,
    INTEGER,
    DECIMAL,
    BOOLEAN,
    DATE,
    DATETIME,
    ENUM,
    STATUS,
    CURRENCY,
    PERCENT,
}
