/*
 * Holds the outcome of the engine's tree scan: either the distinct component kinds seen plus the
 * visited count, or the first render error.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

import com.jalrofen.hydrapocket.core.renderer.model.HydraComponentKind
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderError

/** Result of the bounded validated component tree scan. */
internal sealed interface ComponentInspection {
    data class Success(
        val kinds: Set<HydraComponentKind>,
        val count: Int,
    ) : ComponentInspection

    data class Failure(
        val error: HydraRenderError,
    ) : ComponentInspection
}
