/*
 * Holds a render failure as an error code plus a message string.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public data class HydraRenderError(
    public val code: HydraRenderErrorCode,
    public val safeMessage: String,
)
