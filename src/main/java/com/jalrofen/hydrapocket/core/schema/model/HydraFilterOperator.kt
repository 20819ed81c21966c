/*
 * Lists the comparison kinds a filter can apply; as a serializable enum, each constant is encoded
 * by its name.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/** Supported filter operators. */
@Serializable
enum class HydraFilterOperator {
    EQUALS,
    NOT_EQUALS,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    CONTAINS,
    STARTS_WITH,
    IS_EMPTY,
    IS_NOT_EMPTY,
}
