/*
 * Holds the app's shared colours, shapes, spacing and animation timing as one object of fixed
 * values that composables read directly. The base colours are opaque ARGB literals, while the
 * panel and button colours further down are translucent copies of them.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Единый набор цветов, форм и отступов тематики HydraPocket. */
object HydraVisualTokens {
    val background = Color(0xFF020814)
    val surface = Color(0xFF071722)
    val surfaceRaised = Color(0xFF0A2230)
    val cyan = Color(0xFF9BE8FF)
    val cyanStrong = Color(0xFFBDEEFF)
    val violet = Color(0xFF9C7AE8)
    val textPrimary = Color(0xFFF4FAFF)
    val textSecondary = Color(0xFFD5E9F5)

    val panelShape = RoundedCornerShape(24.dp)
    val buttonShape = RoundedCornerShape(18.dp)
    val panelPadding = PaddingValues(18.dp)
    val panelSpacing = 12.dp
    val touchTarget = 48.dp

    /**
     * These colours derive from surface and cyan, so changing either base also changes the panel
     * fill, borders and shadow.
     */
    val panelFill = surface.copy(alpha = 0.58f)
    val panelBorder = cyan.copy(alpha = 0.30f)
    val panelShadow = cyan.copy(alpha = 0.10f)
    /**
     * Enabled button borders are more opaque than panel borders (0.48 against 0.30); disabled ones
     * drop to 0.18.
     */
    val buttonBorder = cyan.copy(alpha = 0.48f)
    val buttonDisabledBorder = cyan.copy(alpha = 0.18f)

    /**
     * Symmetric five-stop highlight that fades from transparent up to a faint white peak of 0.075
     * alpha in the centre and back out.
     */
    val glint = Brush.horizontalGradient(
        colors = listOf(
            Color.Transparent,
            Color.White.copy(alpha = 0.015f),
            Color.White.copy(alpha = 0.075f),
            Color.White.copy(alpha = 0.015f),
            Color.Transparent,
        ),
    )

    const val GlintDurationMillis = 3_200
}
