package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.renderer.event.HydraRendererEvents
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraValueFormatter
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.NumberFieldComponent
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.presentation.HydraGlassPanel

@Composable
private fun HydraNumberField(field: HydraField, component: NumberFieldComponent, context: HydraRenderContext, onEvent: (HydraUiEvent) -> Unit) {
    // Integers use plain toString, while decimals get locale-aware editing text.
    val raw = when (val number = context.value(component.field)) {
        is HydraRenderValue.Number -> HydraValueFormatter.formatForEditing(number.value, context.localeTag, field.type)
        is HydraRenderValue.Integer -> number.value.toString()
        else -> ""
    }
    // Keyed on component.id, so typed text survives recomposition and resets only when a different
    // component takes this slot.
    val local = remember(component.id) { mutableStateOf(raw) }
    // Keep the typed text unless the incoming value is a different number.
    LaunchedEffect(raw) { if (HydraValueFormatter.parseNumber(local.value) != HydraValueFormatter.parseNumber(raw)) local.value = raw }
    // Text that fails the partial-number check is dropped, so the field keeps its previous text.
    // An event is sent only when numberFieldChanged returns non-null.
    OutlinedTextField(local.value, { text -> if (HydraValueFormatter.isPartialNumber(text)) { local.value = text; HydraRendererEvents.numberFieldChanged(field, component.field, text)?.let(onEvent) } }, Modifier.fillMaxWidth().testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}"), readOnly = field.display.readOnly, label = { Text(HydraTextResolver.resolve(field.label, context.localeTag)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
}

/**
 * NaN and infinite numbers show as empty text. Booleans use localized yes/no strings, which is why
 * this function must be composable.
 */
@Composable
private fun displayValue(value: HydraRenderValue?): String = when(value){null->"";is HydraRenderValue.Text->value.value;is HydraRenderValue.Number->value.value.takeIf{it.isFinite()}?.toString().orEmpty();is HydraRenderValue.Integer->value.value.toString();is HydraRenderValue.Boolean->stringResource(if(value.value)R.string.hydra_renderer_yes else R.string.hydra_renderer_no)}

@Composable
private fun HydraRenderFallback(modifier: Modifier = Modifier) {
    HydraGlassPanel(modifier.fillMaxWidth()) { Text(stringResource(R.string.hydra_renderer_schema_error), style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Returns null if either the entity or the field is absent. With duplicate ids, the first match
 * wins.
 */
private fun ValidatedHydraDocument.field(ref: HydraFieldRef): HydraField? = schema.entities.firstOrNull { it.id == ref.entityId }?.fields?.firstOrNull { it.id == ref.fieldId }
