/*
 * Closes the tool library when the Compose effect that returned this object is disposed or its
 * keys change.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.DisposableEffectResult

import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary

class HydraLibraryDisposable(
    private val library: RoomHydraToolLibrary
) : DisposableEffectResult {

    override fun dispose() {

        library.close()
    }
}
