/*
 * Grades schema errors; ERROR is its only value.
 */
package com.jalrofen.hydrapocket.core.schema.errors

enum class HydraSchemaErrorSeverity {
    ERROR,
}
