/*
 * Wraps a single typed value as text, a 64-bit integer, a double or a boolean.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public sealed interface HydraRenderValue {
    public data class Text(
        public val value: String,
    ) : HydraRenderValue

    public data class Integer(
        public val value: Long,
    ) : HydraRenderValue

    public data class Number(
        public val value: Double,
    ) : HydraRenderValue

    /**
     * The property is declared as kotlin.Boolean because this nested class shadows the name
     * Boolean inside the interface.
     */
    public data class Boolean(
        public val value: kotlin.Boolean,
    ) : HydraRenderValue
}
