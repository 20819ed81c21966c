/*
 * Lists the fixed set of codes that a render error can carry.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public enum class HydraRenderErrorCode {
    UNKNOWN_SCREEN_INTERNAL,
    MISSING_RENDER_DATA,
    UNSUPPORTED_RENDER_STATE,
    RENDER_LIMIT_EXCEEDED,
    TYPE_MISMATCH_INTERNAL,
}
