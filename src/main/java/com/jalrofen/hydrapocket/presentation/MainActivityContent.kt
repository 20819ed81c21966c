/*
 * Builds the content as HydraAppRoot passed into HydraVisualTheme, in that nesting order.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.Composable

internal val mainActivityRootContent: @Composable () -> Unit = { HydraAppRoot() }

internal val mainActivityThemedContent: @Composable () -> Unit = { HydraVisualTheme(mainActivityRootContent) }
