/*
 * Closed set of effects an action may request: navigate to a screen, clear an entity's form, or
 * show a dialog.
 */
package com.jalrofen.hydrapocket.core.actions.result

import com.jalrofen.hydrapocket.core.schema.model.HydraText

sealed interface HydraActionEffect {
    data class NavigateInternal(val screenId: String) : HydraActionEffect

    data class ClearForm(val entityId: String) : HydraActionEffect

    data class ShowDialog(val title: HydraText, val message: HydraText) : HydraActionEffect
}
