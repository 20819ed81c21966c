package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.model.DropdownComponent
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

// Dropdown field: an outlined button showing the selected option, which opens a menu of the
// field's enum options.
@Composable
private fun HydraDropdown(
    document: ValidatedHydraDocument,
    component: DropdownComponent,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit
) {
    // An unresolvable field reference renders the fallback and nothing else.
    val field =
        field(document, component.field) ?: run {
            HydraRenderFallback()
            return
        }
    // Keyed on component.id so a different component reusing this slot starts closed instead of
    // inheriting the open state.
    var expanded by remember(component.id) { mutableStateOf(false) }
    // The Box anchors the menu to the button's position.
    Box(Modifier.fillMaxWidth()) {
        // Read-only fields disable the button, so the menu can never open.
        OutlinedButton(
            onClick = { expanded = true },
            enabled = !field.display.readOnly,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}")
        ) {
            // Only a Text value can match an option, so a null or any other value type shows as no
            // selection.
            val currentValue = context.value(component.field) as? HydraRenderValue.Text
            val selectedOption = field.options.firstOrNull { it.id == currentValue?.value }
            // Falls back to the field label when nothing is selected or the option has no label
            val label = selectedOption?.let {
                HydraTextResolver.resolve(it.label, context.localeTag)
            } ?: HydraTextResolver.resolve(field.label, context.localeTag)
            Text(
                text = label,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        // Dismissing closes the menu without emitting a change.
        DropdownMenu(expanded = expanded, onDismissRequest = {
            expanded = false
        }) {
            field.options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(HydraTextResolver.resolve(option.label, context.localeTag).orEmpty()) },
                    onClick = {
                        expanded = false
                        onEvent(HydraUiEvent.FieldChanged(component.field, HydraRenderValue.Text(option.id)))
                    })
            }
        }
    }
}
