/*
 * Composable that passes its modifier and column-scoped content unchanged to HydraPremiumPanel, so
 * glass panels render exactly like premium panels.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun HydraGlassPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    HydraPremiumPanel(modifier = modifier, content = content)
}
