package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderResult
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.renderer.safety.HydraRendererEngine
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

// Prepares a screen once per input and lays out its title and root component
// inside a scrolling column.
@Composable
fun HydraScreenRenderer(
    document: ValidatedHydraDocument,
    screenId: String,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keys compare by equals, so prepare reruns only when the document, screen id or context
    // changes; scrolling and event-driven recompositions reuse the cached result.
    val result = remember(document, screenId, context) {
        HydraRendererEngine().prepare(document, screenId, context)
    }
    // On failure only the caller's modifier reaches the fallback, so no title, scrolling or test
    // tag is applied.
    when (result) {
        is HydraRenderResult.Failure -> HydraRenderFallback(modifier)
        is HydraRenderResult.Ready -> Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp)
                .testTag("hydra_screen_$screenId"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // White is fixed rather than taken from the theme's color scheme.
            Text(
                text = result.screen.title,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The same context and onEvent go to the root, so nested components report events
            // through this callback.
            HydraComponentRenderer(document, result.screen.schemaScreen.root, context, onEvent, 1)
        }
    }
}
