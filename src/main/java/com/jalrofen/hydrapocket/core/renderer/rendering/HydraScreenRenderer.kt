/*
 * Turns a validated schema document into Compose UI for one screen. HydraScreenRenderer prepares
 * the screen through HydraRendererEngine and hands the root component to HydraComponentRenderer.
 * That function recurses through the containers with a growing depth counter and maps each
 * component type to a widget. Displayed values are read from HydraRenderContext, while user input
 * goes out as HydraUiEvent through onEvent instead of being written into the context. Because of
 * that, the caller must supply a new context before any change appears. Lists give each record its
 * own context, and field references that do not resolve show a shared error panel.
 */
package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.renderer.event.HydraRendererEvents
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraValueFormatter
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderResult
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.renderer.safety.HydraRendererEngine
import com.jalrofen.hydrapocket.core.renderer.safety.HydraRendererPolicy
import com.jalrofen.hydrapocket.core.schema.model.BadgeComponent
import com.jalrofen.hydrapocket.core.schema.model.ButtonComponent
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DateFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.DividerComponent
import com.jalrofen.hydrapocket.core.schema.model.DropdownComponent
import com.jalrofen.hydrapocket.core.schema.model.EmptyStateComponent
import com.jalrofen.hydrapocket.core.schema.model.FilterChipComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.model.InfoBoxComponent
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NumberFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.ProgressBarComponent
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.SearchBarComponent
import com.jalrofen.hydrapocket.core.schema.model.StatsCardComponent
import com.jalrofen.hydrapocket.core.schema.model.SubtitleComponent
import com.jalrofen.hydrapocket.core.schema.model.TextComponent
import com.jalrofen.hydrapocket.core.schema.model.TextFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.TitleComponent
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.presentation.HydraGlassPanel
import com.jalrofen.hydrapocket.presentation.HydraPremiumButton
import com.jalrofen.hydrapocket.presentation.HydraVisualTokens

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
    // The result is keyed on document, screenId and context, so preparation runs again whenever
    // any of them changes, including each new context the caller supplies after an event. A new
    // HydraRendererEngine is created on each such run.
    val result = remember(document, screenId, context) {
        HydraRendererEngine().prepare(document, screenId, context)
    }
    // A Failure result shows only the error panel, using the caller's modifier, so neither the
    // title nor any component is drawn.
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
            // The screen title sits in the same scrolling column as the component tree, so it
            // scrolls away together with the content.
            Text(
                text = result.screen.title,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The root is rendered at depth 1, so the depth limit counts the root itself as the
            // first level.
            HydraComponentRenderer(document, result.screen.schemaScreen.root, context, onEvent, 1)
        }
    }
}

// Draws one schema component; containers recurse into their children, and nesting deeper than 20 levels falls back.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HydraComponentRenderer(
    document: ValidatedHydraDocument,
    component: HydraComponent,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit,
    depth: Int,
    onSelect: (() -> Unit)? = null,
) {
    // The depth check runs before dispatch, so only the branch that is nested too deeply is
    // replaced by the error panel, while sibling branches still render normally.
    if (depth > HydraRendererPolicy.MAX_RENDER_DEPTH) {
        HydraRenderFallback()
        return
    }
    when (component) {
        is ColumnComponent -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Children get the same context and no onSelect, so a list item placed directly in a
            // column is not clickable; only items rendered by a ListComponent receive a select
            // handler.
            component.children.forEach { child ->
                HydraComponentRenderer(document, child, context, onEvent, depth + 1)
            }
        }
        is RowComponent -> FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // FlowRow moves children onto a new line when the width runs out, with 10 dp gaps both
            // between items and between lines.
            component.children.forEach { child ->
                HydraComponentRenderer(document, child, context, onEvent, depth + 1)
            }
        }
        is CardComponent -> HydraGlassPanel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                component.children.forEach { child ->
                    HydraComponentRenderer(document, child, context, onEvent, depth + 1)
                }
            }
        }
        is TextComponent -> PlainHydraText(component.text, component.field, document, context, MaterialTheme.typography.bodyMedium, component.withLabel)
        is TitleComponent -> PlainHydraText(component.text, component.field, document, context, MaterialTheme.typography.titleLarge)
        is SubtitleComponent -> PlainHydraText(component.text, component.field, document, context, MaterialTheme.typography.titleMedium)
        is TextFieldComponent -> {
            // If the reference names no entity or field in the schema, the error panel is drawn
            // and the whole component function returns, so nothing else is emitted for this
            // component.
            val field = document.field(component.field) ?: run {
                HydraRenderFallback(); return
            }
            // The shown text is read from the context on every recomposition. Typed text appears
            // only after the caller feeds the new value back. If textFieldChanged returns null, no
            // event is sent and the field keeps showing the old value.
            val value = displayValue(context.value(component.field))
            // Multiline text fields use the configured line count as their minimum height, or 3
            // lines when none is set; every other field type gets 1 line.
            OutlinedTextField(
                value = value,
                onValueChange = { raw -> HydraRendererEvents.textFieldChanged(field, component.field, raw)?.let(onEvent) },
                label = { Text(HydraTextResolver.resolve(field.label, context.localeTag)) },
                readOnly = field.display.readOnly,
                minLines = if (field.type == HydraFieldType.MULTILINE_TEXT) field.display.multilineLines ?: 3 else 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}"),
            )
        }
        is NumberFieldComponent -> {
            val field = document.field(component.field) ?: run {
                HydraRenderFallback(); return
            }
            // The resolved field is passed along so that the number editor can format and validate
            // its text according to the field type.
            HydraNumberField(field, component, context, onEvent)
        }
        is DateFieldComponent -> {
            val field = document.field(component.field) ?: run {
                HydraRenderFallback(); return
            }
            val value = displayValue(context.value(component.field))
            // Date input is free text that goes raw to dateFieldChanged. As with the text field,
            // the shown value changes only once the context carries the new value.
            OutlinedTextField(
                value = value,
                onValueChange = { raw -> HydraRendererEvents.dateFieldChanged(field, component.field, raw)?.let(onEvent) },
                label = { Text(HydraTextResolver.resolve(field.label, context.localeTag)) },
                readOnly = field.display.readOnly,
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}"),
            )
        }
        is DropdownComponent -> HydraDropdown(document, component, context, onEvent)
        is ButtonComponent -> {
            // The action may be null or of a type not matched below. In that case it needs no
            // selection and has no target, so the button's enabled state depends only on
            // actionsEnabled.
            val action = document.action(component.actionId)
            val requiresRecord = action is LocalUpdateAction || action is LocalDeleteAction || action is LocalReadAction
            val actionEntityId = when (action) {
                is LocalUpdateAction -> action.entityId
                is LocalDeleteAction -> action.entityId
                is LocalReadAction -> action.entityId
                else -> null
            }
            // A selection counts only for the entity that the action names. For example, an update
            // on entity "a" stays disabled when selectedRecordIds holds an entry only for "b".
            val hasRequiredSelection = actionEntityId != null && context.selectedRecordIds[actionEntityId] != null
            val targetEntityId = when (action) {
                is LocalSaveAction -> action.entityId
                is LocalUpdateAction -> action.entityId
                else -> null
            }
            // For save and update actions, the button is blocked while any required field of the
            // target entity is blank in the context. An entity id the schema does not contain
            // counts as complete.
            val targetIncomplete = targetEntityId?.let { entityId ->
                document.entity(entityId)?.fields?.any { field ->
                    field.required && context.isBlank(HydraFieldRef(entityId, field.id))
                } ?: false
            } ?: false
            // Enabling needs three things: actions must be allowed, any required selection must
            // exist, and the target must be complete. The busy flag reflects only the first of
            // these, so a busy button looks different from one disabled for the other reasons.
            HydraPremiumButton(
                onClick = { onEvent(HydraRendererEvents.actionRequested(component.actionId)) },
                enabled = context.actionsEnabled && (!requiresRecord || hasRequiredSelection) && !targetIncomplete,
                busy = !context.actionsEnabled,
                modifier = Modifier.testTag(
                    when {
                        // The test tags follow a fixed priority: busy first, then a missing
                        // selection, then an incomplete target. For example, a busy button with no
                        // selection is still tagged busy_disabled.
                        !context.actionsEnabled -> "hydra_action_${component.actionId}_busy_disabled"
                        requiresRecord && !hasRequiredSelection -> "hydra_action_${component.actionId}_disabled"
                        targetIncomplete -> "hydra_action_${component.actionId}_incomplete"
                        else -> "hydra_action_${component.actionId}"
                    },
                ),
            ) { Text(HydraTextResolver.resolve(component.label, context.localeTag)) }
        }
        is ListComponent -> {
            // Records beyond the policy's in-memory limit are dropped without notice. An entity
            // with no entry in the map yields an empty list and therefore an empty column.
            val records = context.recordsByEntity[component.entityId].orEmpty().take(HydraRendererPolicy.MAX_IN_MEMORY_LIST_ITEMS)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("hydra_list_${component.entityId}"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                records.forEach { record ->
                    val isSelected = context.selectedRecordIds[component.entityId] == record.recordId
                    // Each item gets its own context from forRecord, marked as selected or not.
                    // Its onSelect acts as a toggle: tapping a selected item sends a null
                    // recordId, which clears the selection.
                    HydraComponentRenderer(
                        document = document,
                        component = component.item,
                        context = context.forRecord(record).copy(selectedRecord = isSelected),
                        onEvent = onEvent,
                        depth = depth + 1,
                        onSelect = {
                            onEvent(
                                HydraUiEvent.RecordSelected(
                                    entityId = component.entityId,
                                    recordId = if (isSelected) null else record.recordId,
                                ),
                            )
                        },
                    )
                }
            }
        }
        is ListItemComponent -> HydraGlassPanel(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onSelect != null) Modifier.clickable(onClick = onSelect) else Modifier)
                .then(
                    if (context.selectedRecord) {
                        // The selected state adds a green 2 dp border with 20 dp rounded corners,
                        // and the test tag below reports the same flag.
                        Modifier.border(2.dp, Color(0xFF7EE787), RoundedCornerShape(20.dp))
                    } else {
                        Modifier
                    },
                )
                .testTag(if (context.selectedRecord) "hydra_record_selected" else "hydra_record"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Children receive the per-item context built by the list, but no onSelect, so
                // only the panel itself reacts to taps.
                component.children.forEach { child ->
                    HydraComponentRenderer(document, child, context, onEvent, depth + 1)
                }
            }
        }
        is EmptyStateComponent -> {
            // The empty state appears only when the record lists of every entity in the context
            // are empty, not just the list next to it. An empty map also counts, because all() is
            // true for no entries.
            if (context.recordsByEntity.values.all { records -> records.isEmpty() }) {
                HydraGlassPanel(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The title is always shown, while the message line is left out when it is
                        // null.
                        Text(HydraTextResolver.resolve(component.title, context.localeTag), color = Color.White, style = MaterialTheme.typography.titleMedium)
                        component.message?.let { Text(HydraTextResolver.resolve(it, context.localeTag), color = Color(0xFFD6E7EF)) }
                    }
                }
            }
        }
        is DividerComponent -> HorizontalDivider(color = HydraVisualTokens.cyan.copy(alpha = 0.34f))
        is BadgeComponent -> Surface(shape = RoundedCornerShape(50), color = Color(0xFF0B3140).copy(alpha = 0.88f), contentColor = Color(0xFFB9F2FF)) {
            // The badge content goes through PlainHydraText, so it can show either literal text or
            // a field value; a blank value leaves the pill empty.
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { PlainHydraText(component.text, component.field, document, context, MaterialTheme.typography.labelLarge) }
        }
        is StatsCardComponent -> HydraGlassPanel(Modifier) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(HydraTextResolver.resolve(component.title, context.localeTag), color = Color(0xFFB9F2FF), style = MaterialTheme.typography.labelLarge)
                // A missing calculation result shows an empty line. A present value is shown with
                // plain toString, without locale formatting.
                val calculationValue = context.resolvedCalculationValues[component.calculationId]
                val formattedValue = calculationValue?.toString().orEmpty()
                Text(formattedValue, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            }
        }
        is SearchBarComponent -> OutlinedTextField(
            value = context.searchQueries[component.id].orEmpty(),
            onValueChange = { value -> onEvent(HydraRendererEvents.searchChanged(component.id, value)) },
            label = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        is FilterChipComponent -> FilterChip(
            selected = component.filterId in context.selectedFilterIds,
            onClick = { onEvent(HydraRendererEvents.filterSelected(component.filterId, component.filterId !in context.selectedFilterIds)) },
            label = { Text(HydraTextResolver.resolve(component.label, context.localeTag)) },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        is ProgressBarComponent -> {
            // A missing value or one that is not numeric counts as 0.0 before the policy check,
            // and integers are widened to Double.
            val number = when (val value = context.value(component.field)) {
                is HydraRenderValue.Number -> value.value
                is HydraRenderValue.Integer -> value.value.toDouble()
                else -> 0.0
            }
            // When safeProgress returns null for the number, the error panel replaces the progress
            // bar.
            val progress = HydraRendererPolicy.safeProgress(number) ?: run {
                HydraRenderFallback(); return
            }
            // The progress is passed as a lambda, as this LinearProgressIndicator overload
            // expects, and narrowed to Float.
            LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth())
        }
        is InfoBoxComponent -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF082434).copy(alpha = 0.82f),
            contentColor = Color.White,
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The title line is optional, but the message is always rendered.
                component.title?.let { title -> Text(HydraTextResolver.resolve(title, context.localeTag), style = MaterialTheme.typography.titleSmall) }
                Text(HydraTextResolver.resolve(component.message, context.localeTag), style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> Unit
    }
}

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
    // A literal text takes priority; the field reference is read only when text is null.
    val resolvedText = text?.let { HydraTextResolver.resolve(it, context.localeTag) }
    if (resolvedText != null) {
        Text(
            text = resolvedText,
            color = Color.White,
            style = style
        )
        return
    }
    // With neither a text nor a reference there is nothing to show, so the error panel appears
    // instead.
    if (ref == null) {
        HydraRenderFallback()
        return
    }
    // The field may be null here and is passed to the formatter unchanged; without a field, no
    // label can be added.
    val field = document.field(ref)
    val yes = stringResource(R.string.hydra_renderer_yes)
    val no = stringResource(R.string.hydra_renderer_no)
    // The lambda is remembered for each yes/no string pair, so the formatter gets the same
    // function instance across recompositions.
    val formatBoolean = remember(yes, no) { { it: Boolean -> if (it) yes else no } }
    val value = HydraValueFormatter.formatValue(
        context.value(ref),
        field,
        context.localeTag,
        formatBoolean
    )
    // A blank formatted value emits nothing at all, not even the label.
    if (value.isBlank()) return
    val label = field?.let { HydraTextResolver.resolve(it.label, context.localeTag) }
    // With a label, the text reads as label, then the locale's separator, then the value. Whenever
    // withLabel is set, the secondary colour is used, even if no field label could be resolved and
    // only the value is shown.
    Text(
        text = if (withLabel && label != null) label + HydraValueFormatter.labelSeparator(context.localeTag) + value else value,
        color = if (withLabel) HydraVisualTokens.textSecondary else Color.White,
        style = style
    )
}

/**
 * Number input that keeps its own text state, so partial entries the context cannot hold can stay
 * on screen while only accepted text is reported upward.
 */
@Composable
private fun HydraNumberField(field: HydraField, component: NumberFieldComponent, context: HydraRenderContext, onEvent: (HydraUiEvent) -> Unit) {
    // Decimal values are formatted for editing by locale and field type, integers use plain
    // toString, and any other value starts as empty text.
    val raw = when (val number = context.value(component.field)) {
        is HydraRenderValue.Number -> HydraValueFormatter.formatForEditing(number.value, context.localeTag, field.type)
        is HydraRenderValue.Integer -> number.value.toString()
        else -> ""
    }
    // The state is keyed only by component id, so the local text survives changes to raw; the
    // effect below decides when raw replaces it.
    val local = remember(component.id) { mutableStateOf(raw) }
    // Keep the typed text unless the incoming value is a different number.
    LaunchedEffect(raw) { if (HydraValueFormatter.parseNumber(local.value) != HydraValueFormatter.parseNumber(raw)) local.value = raw }
    // Text that fails isPartialNumber is rejected, and the field stays unchanged. Accepted text
    // updates the local state first, and an event is sent only if numberFieldChanged returns one.
    OutlinedTextField(local.value, { text -> if (HydraValueFormatter.isPartialNumber(text)) { local.value = text; HydraRendererEvents.numberFieldChanged(field, component.field, text)?.let(onEvent) } }, Modifier.fillMaxWidth().testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}"), readOnly = field.display.readOnly, label = { Text(HydraTextResolver.resolve(field.label, context.localeTag)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
}

/**
 * Non-finite doubles such as NaN or infinity show as an empty string. Booleans use the localized
 * yes/no strings, which is why this helper must be composable.
 */
@Composable
private fun displayValue(value: HydraRenderValue?): String = when(value){null->"";is HydraRenderValue.Text->value.value;is HydraRenderValue.Number->value.value.takeIf{it.isFinite()}?.toString().orEmpty();is HydraRenderValue.Integer->value.value.toString();is HydraRenderValue.Boolean->stringResource(if(value.value)R.string.hydra_renderer_yes else R.string.hydra_renderer_no)}

/**
 * This shared error panel appears wherever a component cannot be resolved or its value fails a
 * policy check. It fills the width and shows the localized schema error message.
 */
@Composable
private fun HydraRenderFallback(modifier: Modifier = Modifier) {
    HydraGlassPanel(modifier.fillMaxWidth()) { Text(stringResource(R.string.hydra_renderer_schema_error), style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Finds the first entity with a matching id, then the first field with a matching id inside it;
 * returns null if either is missing.
 */
private fun ValidatedHydraDocument.field(ref: HydraFieldRef): HydraField? = schema.entities.firstOrNull { it.id == ref.entityId }?.fields?.firstOrNull { it.id == ref.fieldId }

// Dropdown field: an outlined button showing the selected option, which opens a menu of the
// field's enum options.
@Composable
private fun HydraDropdown(
    document: ValidatedHydraDocument,
    component: DropdownComponent,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit
) {
    // An unresolved field shows the error panel and returns before any dropdown state is created.
    val field =
        document.field(component.field) ?: run {
            HydraRenderFallback()
            return
        }
    // The expanded flag is keyed by component id, so it resets if this call site is reused for a
    // different dropdown.
    var expanded by remember(component.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = !field.display.readOnly,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("hydra_field_${component.field.entityId}_${component.field.fieldId}")
        ) {
            // Only a text value is matched against the option ids; any other value type is treated
            // as no selection.
            val currentValue = context.value(component.field) as? HydraRenderValue.Text
            val selectedOption = field.options.firstOrNull { it.id == currentValue?.value }
            // Falls back to the field label when nothing is selected or the option has no label
            val label = selectedOption?.let {
                HydraTextResolver.resolve(it.label, context.localeTag)
            } ?: HydraTextResolver.resolve(field.label, context.localeTag)
            // With softWrap turned off, a long label stays on one line and is cut with an
            // ellipsis; maxLines matters only for explicit line breaks.
            Text(
                text = label,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        // The menu is anchored to the surrounding Box, and dismissing it only closes it without
        // sending any event.
        DropdownMenu(expanded = expanded, onDismissRequest = {
            expanded = false
        }) {
            // Choosing an option closes the menu and sends the option id as a Text value. The
            // button label changes only once the context carries that value back.
            field.options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(HydraTextResolver.resolve(option.label, context.localeTag)) },
                    onClick = {
                        expanded = false
                        onEvent(HydraUiEvent.FieldValueChanged(component.field, HydraRenderValue.Text(option.id)))
                    })
            }
        }
    }
}
