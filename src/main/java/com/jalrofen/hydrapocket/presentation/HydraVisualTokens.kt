package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Единый набор цветов, форм и отступов тематики HydraPocket. */
object HydraVisualTokens {
    val Background = Color(0xFF020814)
    val Surface = Color(0xFF071722)
    val SurfaceRaised = Color(0xFF0A2230)
    val Cyan = Color(0xFF9BE8FF)
    val CyanStrong = Color(0xFFBDEEFF)
    val Violet = Color(0xFF9C7AE8)
    val TextPrimary = Color(0xFFF4FAFF)
    val TextSecondary = Color(0xFFD5E9F5)

    val PanelShape = RoundedCornerShape(24.dp)
    val ButtonShape = RoundedCornerShape(18.dp)
    val PanelPadding = PaddingValues(18.dp)
    val PanelSpacing = 12.dp
    /**
     * 48 dp is the Material minimum touch target size.
     */
    val TouchTarget = 48.dp

    /**
     * These colours derive from Surface and Cyan, so changing either base also changes the panel
     * fill, borders and shadow.
     */
    val PanelFill = Surface.copy(alpha = 0.58f)
    val PanelBorder = Cyan.copy(alpha = 0.30f)
    val PanelShadow = Cyan.copy(alpha = 0.10f)
    val ButtonBorder = Cyan.copy(alpha = 0.48f)
    val ButtonDisabledBorder = Cyan.copy(alpha = 0.18f)

    /**
     * Transparent at both ends, peaking at only 7.5% white in the middle.
     */
    val Glint = Brush.horizontalGradient(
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
