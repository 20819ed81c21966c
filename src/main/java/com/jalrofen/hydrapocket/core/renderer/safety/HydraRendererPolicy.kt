/*
 * Render depth and list-size caps, and a progress clamp to 0..1 that returns null for non-finite
 * input.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

internal object HydraRendererPolicy {
    const val MAX_RENDER_DEPTH: Int = 20
    const val MAX_IN_MEMORY_LIST_ITEMS: Int = 100

    fun safeProgress(value: Double): Double? =
        value.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)
}
