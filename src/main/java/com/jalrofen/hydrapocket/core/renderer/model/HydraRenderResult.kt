/*
 * A render outcome is either a prepared screen or an error.
 */
package com.jalrofen.hydrapocket.core.renderer.model

/**
 * The interface is sealed, so a `when` over a result is exhaustive with just Ready and Failure
 * branches.
 */
public sealed interface HydraRenderResult {
    public data class Ready(
        public val screen: HydraPreparedScreen,
    ) : HydraRenderResult

    public data class Failure(
        public val error: HydraRenderError,
    ) : HydraRenderResult
}
