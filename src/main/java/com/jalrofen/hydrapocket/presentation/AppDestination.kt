/*
 * Closed set of app screens, where a when over it must handle all four cases.
 */
package com.jalrofen.hydrapocket.presentation

import com.jalrofen.hydrapocket.core.library.HydraLoadedTool

sealed interface AppDestination {
    data object Create : AppDestination
    data object Library : AppDestination
    data object Pro : AppDestination
    /**
     * Only destination carrying data, namely the loaded tool.
     */
    data class Tool(val loaded: HydraLoadedTool) : AppDestination
}
