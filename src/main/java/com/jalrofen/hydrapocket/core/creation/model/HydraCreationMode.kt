/*
 * Enumerates three creation modes: natural language, template and example.
 */
package com.jalrofen.hydrapocket.core.creation.model

public enum class HydraCreationMode {
    NATURAL_LANGUAGE,
    TEMPLATE,
    EXAMPLE,
}
