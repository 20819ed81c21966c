/*
 * Serializable kinds of stored value; kotlinx encodes enum constants by name, so renaming one
 * changes encoded output.
 */
package com.jalrofen.hydrapocket.core.storage.codec

import kotlinx.serialization.Serializable

@Serializable
enum class PersistedValueType {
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
