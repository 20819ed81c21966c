package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraValueFormatter
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

// Renders either a literal text or the formatted value of a referenced field,
// optionally prefixed with the field's label.
@Composable
private fun PlainHydraText(
    text: HydraText?,
    ref: HydraFieldRef?,
    document: ValidatedHydraDocument,
    context: HydraRenderContext,
    style: TextStyle,
    withLabel: Boolean = false
) {
    val resolvedText = text?.let { HydraTextResolver.resolve(it, context.localeTag) }
    // Literal text wins over the field reference when both are given.
    if (resolvedText != null) {
        Text(
            text = resolvedText,
            color = Color.White,
            style = style
        )
        return
    }
    // With neither text nor reference, the fallback is shown.
    if (ref == null) {
        HydraRenderFallback()
        return
    }
    val field = field(document, ref)
    val yes = stringResource(R.string.hydra_renderer_yes)
    val no = stringResource(R.string.hydra_renderer_no)
    // Keyed on both strings so the lambda keeps its identity across recompositions and is rebuilt
    // only when the localized yes/no change.
    val formatBoolean = remember(yes, no) { { it: Boolean -> if (it) yes else no } }
    val value = HydraValueFormatter.formatValue(
        context.value(ref),
        field,
        context.localeTag,
        formatBoolean
    )
    // A blank formatted value draws nothing, not even the label or the fallback.
    if (value.isBlank()) return
    // With no field, the value is shown without a label.
    val label = field?.let { HydraTextResolver.resolve(it.label, context.localeTag) }
    Text(
        text = if (withLabel && label != null) label + HydraValueFormatter.labelSeparator(context.localeTag) + value else value,
        color = if (withLabel) Color(0xFFD5E9F5) else Color.White,
        style = style
    )
}
