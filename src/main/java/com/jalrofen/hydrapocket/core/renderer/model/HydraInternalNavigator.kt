/*
 * Tracks the current screen of a validated document and accepts only ids from that document's
 * screen set. Callers build it through create, which checks the starting id first. navigate then
 * moves between known ids. Both report their outcome as a HydraNavigationResult instead of
 * throwing.
 */
package com.jalrofen.hydrapocket.core.renderer.model

import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

public class HydraInternalNavigator private constructor(
    private val screenIds: Set<String>,
    initialScreenId: String,
) {
    /**
     * Changes only through navigate, so it always holds an id from screenIds.
     */
    public var currentScreenId: String = initialScreenId
        private set

    /**
     * An unknown id leaves currentScreenId unchanged and yields Failure; a known id, including the
     * current one, replaces it and yields Moved with the matching event.
     */
    public fun navigate(screenId: String): HydraNavigationResult =
        if (screenId in screenIds) {
            currentScreenId = screenId
            HydraNavigationResult.Moved(HydraUiEvent.ScreenNavigationRequested(screenId))
        } else {
            HydraNavigationResult.Failure(
                HydraRenderError(
                    HydraRenderErrorCode.UNKNOWN_SCREEN_INTERNAL,
                    "Unknown internal screen",
                )
            )
        }

    public companion object {
        public fun create(
            document: ValidatedHydraDocument,
            initialScreenId: String,
        ): HydraNavigationResult =
            if (initialScreenId in document.screenIds) {
                HydraNavigationResult.Ready(
                    HydraInternalNavigator(
                        screenIds = document.screenIds,
                        initialScreenId = initialScreenId,
                    )
                )
            } else {
                HydraNavigationResult.Failure(
                    HydraRenderError(
                        HydraRenderErrorCode.UNKNOWN_SCREEN_INTERNAL,
                        "Unknown internal screen",
                    )
                )
            }
    }
}
