/*
 * Holds the outcome of building a screen catalog as a sealed pair of cases: a list of destinations
 * when ready, or one render error.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderError

sealed interface HydraScreenCatalogResult {
    data class Ready(
        val destinations: List<HydraScreenDestination>,
    ) : HydraScreenCatalogResult

    data class Failure(
        val error: HydraRenderError,
    ) : HydraScreenCatalogResult
}
