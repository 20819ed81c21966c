/*
 * Serializable calculation operators: four arithmetic operations, then five aggregates; the
 * default encoding uses the constant names, so renaming one changes stored data.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

@Serializable
enum class HydraCalculationOperator {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    COUNT,
    SUM,
    AVERAGE,
    MIN,
    MAX,
}
