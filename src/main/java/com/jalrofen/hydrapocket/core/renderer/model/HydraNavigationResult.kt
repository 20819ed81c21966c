/*
 * Outcome of creating or moving a navigator: Ready wraps a new navigator, Moved wraps the
 * navigation event, and Failure wraps the render error.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public sealed interface HydraNavigationResult {
    public data class Ready internal constructor(val navigator: HydraInternalNavigator) : HydraNavigationResult
    public data class Moved internal constructor(val event: HydraUiEvent.ScreenNavigationRequested) : HydraNavigationResult
    public data class Failure internal constructor(val error: HydraRenderError) : HydraNavigationResult
}
