/*
 * Supplies a dark Material 3 color scheme and a set of Compose building blocks styled from
 * HydraVisualTokens: a stateful gradient button, a width-adaptive header, a bordered panel and
 * three text helpers. The button reads press and focus from one interaction source it owns and
 * uses them to choose its gradient, shadow and border. Its looping glint animation runs only while
 * the button is actionable, the glint is requested and the system animator scale is above zero.
 * The text helpers resolve string resource IDs and take typography from whatever MaterialTheme
 * encloses them, while their colors come straight from the tokens.
 */
package com.jalrofen.hydrapocket.presentation

import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * Maps the tokens onto Material roles so stock Material components inside HydraVisualTheme pick up
 * the same palette; the outline is the cyan token at 58% alpha.
 */
private val HydraColorScheme = darkColorScheme(
    primary = HydraVisualTokens.cyan,
    onPrimary = Color(0xFF031018),
    secondary = HydraVisualTokens.violet,
    onSecondary = Color.White,
    background = HydraVisualTokens.background,
    onBackground = HydraVisualTokens.textPrimary,
    surface = HydraVisualTokens.surface,
    onSurface = HydraVisualTokens.textPrimary,
    surfaceVariant = HydraVisualTokens.surfaceRaised,
    onSurfaceVariant = HydraVisualTokens.textSecondary,
    outline = HydraVisualTokens.cyan.copy(alpha = 0.58f),
)

@Composable
fun HydraVisualTheme(content: @Composable () -> Unit) {
    // Only the color scheme is replaced, so typography and shapes stay at Material defaults.
    MaterialTheme(colorScheme = HydraColorScheme, content = content)
}

/**
 * Draws every visual state itself through modifiers on top of a transparent, zero-elevation
 * Material Button, which keeps its click handling, semantics and interactions.
 */
@Composable
fun HydraPremiumButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    movingGlint: Boolean = true,
    motionEnabled: Boolean = hydraSystemMotionEnabled(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 13.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Busy counts as not actionable, so a busy button both ignores clicks and takes the disabled
    // look.
    val actionable = enabled && !busy
    // Remembered so the same source survives recomposition; it is handed to Button below, so
    // pressed and focused track the Button's own input.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // When active, the value runs from 0 to 1 and back from 1 to 0, each leg lasting
    // GlintDurationMillis, because of RepeatMode.Reverse; otherwise it is null and no animation is
    // composed.
    val glint = if (movingGlint && motionEnabled && actionable) {
        val transition = rememberInfiniteTransition(label = "hydra_glint")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = HydraVisualTokens.GlintDurationMillis, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "hydra_glint_position",
        )
    } else {
        null
    }
    // Checks are ordered, so the disabled look overrides everything and a button that is both
    // pressed and focused gets the pressed gradient.
    val brush = when {
        !actionable -> Brush.horizontalGradient(
            colors = listOf(
                Color(0x52203A4A),
                Color(0x463B315D),
                Color(0x3D155467),
            ),
        )
        pressed -> Brush.horizontalGradient(
            colors = listOf(
                Color(0xC0396783),
                Color(0xB54D3C78),
                Color(0xA31C6872),
            ),
        )
        focused -> Brush.horizontalGradient(
            colors = listOf(
                Color(0xAD326A86),
                Color(0xA14E3B82),
                Color(0x91206B78),
            ),
        )
        else -> Brush.horizontalGradient(
            colors = listOf(
                Color(0x96305D79),
                Color(0x8A4B397B),
                Color(0x7D176477),
            ),
        )
    }
    // Pressing drops the shadow to zero so the button reads as pushed in, while focus lifts it
    // higher than the resting 2dp.
    val elevation = when {
        !actionable -> 0.dp
        pressed -> 0.dp
        focused -> 5.dp
        else -> 2.dp
    }
    // Here focus is checked before press, so a focused and pressed button pairs the pressed
    // gradient with the cyan focus border.
    val border = when {
        !actionable -> HydraVisualTokens.buttonDisabledBorder
        focused -> HydraVisualTokens.cyan.copy(alpha = 0.82f)
        pressed -> HydraVisualTokens.violet.copy(alpha = 0.74f)
        else -> HydraVisualTokens.buttonBorder
    }
    // Sweeps a highlight band across the button, starting just off its left edge.
    val glintEffect: (DrawScope) -> Unit = remember(glint) {
        { drawScope: DrawScope ->
            if (glint != null) {
                // The lambda reads glint.value only while drawing, so each animation frame
                // triggers a redraw rather than a recomposition; the band is 26% of the button
                // width.
                val width = drawScope.size.width * 0.26f
                // The travel is the width plus the band. On a 200px button the band is 52px, so at
                // 0 it covers -52..0, just off the left edge, and at 1 the offset is 252 and it
                // covers 200..252, just past the right edge.
                val offset = glint.value * (drawScope.size.width + width)
                drawScope.translate(left = offset) {
                    drawScope.drawRect(
                        brush = HydraVisualTokens.glint,
                        topLeft = Offset(x = -width, y = 0f),
                        size = Size(width = width, height = drawScope.size.height),
                    )
                }
            }
        }
    }

    // Shadow comes before clip so it is not cut off, clip comes before background and glint so
    // both stay inside the button shape, and the border is drawn last over them.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = HydraVisualTokens.touchTarget)
            .shadow(elevation = elevation, shape = HydraVisualTokens.buttonShape)
            .clip(HydraVisualTokens.buttonShape)
            .background(brush)
            .drawBehind(glintEffect)
            .border(width = 1.dp, color = border, shape = HydraVisualTokens.buttonShape),
        enabled = actionable,
        shape = HydraVisualTokens.buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = HydraVisualTokens.textPrimary,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = HydraVisualTokens.textSecondary.copy(alpha = 0.56f),
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            disabledElevation = 0.dp,
        ),
        contentPadding = PaddingValues(0.dp),
        interactionSource = interaction,
    ) {
        // Holds the content at touch-target height and centers it inside the button.
        Box(
            modifier = Modifier.defaultMinSize(minHeight = HydraVisualTokens.touchTarget),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
                // The spinner follows the caller's content, and its semantics are cleared so
                // accessibility services do not announce it.
                if (busy) {
                    Spacer(Modifier.width(10.dp))
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(16.dp)
                            .clearAndSetSemantics { },
                        color = HydraVisualTokens.cyanStrong,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * Reads the animator duration scale, falling back to 1 when unset; a scale of 0 means animations
 * are off. The result is remembered per content resolver, so a settings change made while this
 * stays composed is not picked up.
 */
@Composable
private fun hydraSystemMotionEnabled(): Boolean {
    val contentResolver = LocalContext.current.contentResolver
    return remember(contentResolver) {
        Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
}

/**
 * Stacks or lines up the title and action depending on the width it is given.
 */
@Composable
fun HydraAdaptiveHeader(
    title: @Composable () -> Unit,
    action: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Below 600dp the title takes its own full-width line and the action sits under it at the
        // end edge.
        if (maxWidth < 600.dp) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) { title() }
                Box(
                    modifier = Modifier.align(Alignment.End),
                    contentAlignment = Alignment.TopStart,
                ) { action() }
            }
        } else {
            // From 600dp up, the weighted title box takes whatever width the action, at its
            // natural size, and the 16dp gap leave.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) { title() }
                action()
            }
        }
    }
}

/**
 * Uses the same shadow, clip, background and border order as the button, with padding applied last
 * so content sits inside the border.
 */
@Composable
fun HydraPremiumPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = HydraVisualTokens.panelShape,
                ambientColor = HydraVisualTokens.panelShadow,
                spotColor = HydraVisualTokens.violet.copy(alpha = 0.08f),
            )
            .clip(HydraVisualTokens.panelShape)
            .background(HydraVisualTokens.panelFill)
            .border(
                width = 1.dp,
                color = HydraVisualTokens.panelBorder,
                shape = HydraVisualTokens.panelShape,
            )
            .padding(HydraVisualTokens.panelPadding),
        verticalArrangement = Arrangement.spacedBy(HydraVisualTokens.panelSpacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Resolves the resource during composition, so it updates with configuration changes; the cyan
 * color is fixed and does not follow the theme.
 */
@Composable
fun HydraEyebrow(@StringRes text: Int, modifier: Modifier = Modifier) {
    Text(
        text = stringResource(text),
        modifier = modifier,
        color = HydraVisualTokens.cyan,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Same pattern as HydraEyebrow, in the primary text color with the theme's titleLarge style.
 */
@Composable
fun HydraTitle(@StringRes text: Int, modifier: Modifier = Modifier) {
    Text(
        text = stringResource(text),
        modifier = modifier,
        color = HydraVisualTokens.textPrimary,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Same pattern again, in the secondary text color with bodyMedium, for supporting copy.
 */
@Composable
fun HydraBodyText(@StringRes text: Int, modifier: Modifier = Modifier) {
    Text(
        text = stringResource(text),
        modifier = modifier,
        color = HydraVisualTokens.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
