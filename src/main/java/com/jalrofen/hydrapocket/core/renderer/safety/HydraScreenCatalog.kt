/*
 * Builds the navigation list by running each screen in a validated document through the renderer's
 * prepare step and keeping its id and resolved title. Every screen must pass. The return inside
 * buildList exits create on the first failure and returns that error, so no partial list is
 * produced.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderResult
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

/** Safe navigation catalog derived only from a complete validated document. */
internal object HydraScreenCatalog {
    fun create(
        document: ValidatedHydraDocument,
        context: HydraRenderContext,
        renderer: HydraRendererEngine = HydraRendererEngine(),
    ): HydraScreenCatalogResult {
        val destinations = buildList {
            // Destinations follow screenIds order, and all screens share the same context.
            document.screenIds.forEach { screenId ->
                when (val result = renderer.prepare(document, screenId, context)) {
                    is HydraRenderResult.Failure -> return HydraScreenCatalogResult.Failure(result.error)
                    is HydraRenderResult.Ready -> add(HydraScreenDestination(screenId = screenId, title = result.screen.title))
                }
            }
        }
        return HydraScreenCatalogResult.Ready(destinations)
    }
}
