/*
 * Renders a validated document as a full-screen view. A cropped background drawable sits under a
 * dark translucent scrim, and the chosen screen, context and event callback go unchanged to
 * HydraScreenRenderer, which prepares the screen and lays out its components.
 */
package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

// Draws the background image and a tinted overlay, then places the screen content inside the safe drawing area.
@Composable
fun HydraRenderer(document: ValidatedHydraDocument, screenId: String, modifier: Modifier = Modifier, context: HydraRenderContext = HydraRenderContext(), onEvent: (HydraUiEvent) -> Unit) {
    Box(modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.hydra_background_official), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The safe drawing padding is applied inside the scrim box, so the image and tint still
        // cover the system bar areas while the content stays clear of them.
        Box(Modifier.fillMaxSize().background(Color(0xFF02070D).copy(alpha = 0.34f)).safeDrawingPadding()) {
            HydraScreenRenderer(document, screenId, context, onEvent)
        }
    }
}
