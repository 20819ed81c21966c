package com.jalrofen.hydrapocket.core.renderer.rendering

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.core.renderer.event.HydraRendererEvents
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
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
import kotlinx.coroutines.delay

/**
 * Draws the page chosen by the context, or a record detail screen. It also hosts the restore
 * dialogs and the UI history screen.
 */
@Composable
fun HydraScreenRenderer(
    document: ValidatedHydraDocument,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit,
    modifier: Modifier = Modifier,
    trustedLocalApp: Boolean = true,
) {
    var showRestoreConfirmation by remember { mutableStateOf(false) }
    var showUiHistory by remember { mutableStateOf(false) }
    var showRestoreSuccess by remember { mutableStateOf(false) }
    // The page shown is the active destination, then the navigation start destination, then the
    // root page. An id that names no page falls through to the next choice, and if all three are
    // null the invalid-layout panel is shown.
    val selectedDestination = context.activeDestinationId?.let { id -> document.pageById(id) }
        ?: document.navigation.startDestination?.let { id -> document.pageById(id) }
        ?: document.rootPage
    val navigationTargetPage = context.navigationTargetPageId?.let { id -> document.pageById(id) }
    // The detail record is looked up in the loaded list for its entity. A missing entity or a
    // record id not in that list yields null, and the normal page is shown instead.
    val detailRecord = context.detailRecordRef?.let { ref ->
        context.recordsByEntity[ref.entityId]?.firstOrNull { record -> record.recordId == ref.recordId }
    }
    // Retry uses raw ids, not resolved pages. If both ids are null, no Retry button is offered.
    val recoveryDestinationId = context.activeDestinationId ?: document.navigation.startDestination
    val openDefault = {
        onEvent(HydraUiEvent.OpenUiVersion(null))
    }
    // The reset event is sent before the default version is opened, so the open happens after the
    // reset.
    val resetLayoutAndOpen = {
        onEvent(HydraUiEvent.ResetRequested)
        openDefault()
    }
    // This only opens the confirmation dialog. The restore event is sent from its confirm button.
    val restoreOnly = {
        showRestoreConfirmation = true
    }
    val openHistory = {
        showUiHistory = true
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The detail screen needs both a found record and a found target page. It replaces the
        // whole column, bottom navigation included.
        if (detailRecord != null && navigationTargetPage != null) {
            val detailTransition = context.detailNavigationType
            LaunchedEffect(detailTransition, detailRecord.recordId, navigationTargetPage.id) {
                if (detailTransition != null) delay(320)
            }
            HydraRecordDetailScreen(
                document = document,
                context = context,
                record = detailRecord,
                page = navigationTargetPage,
                transitionType = detailTransition,
                enterMotion = context.navigationEnterMotion,
                exitMotion = context.navigationExitMotion,
                onEvent = onEvent,
                onBack = { onEvent(HydraUiEvent.CloseDetailRequested) },
            )
        } else {
        Column(
            modifier = modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Selection is the raw active id. It can be null even while the start or root page is
            // on screen.
            HydraBottomNavigation(
                document = document,
                selectedPageId = context.activeDestinationId,
                enabled = context.actionsEnabled,
                localeTag = context.localeTag,
                onSelect = { destinationId ->
                    onEvent(HydraUiEvent.NavigateToDestination(destinationId))
                },
            )
            // History replaces only the page area. The bottom navigation above it stays visible.
            if (showUiHistory) {
                HydraUiHistoryScreen(
                    states = context.uiHistoryStates,
                    currentUiVersionId = context.loadedUiVersionId,
                    localeTag = context.localeTag,
                    actionsEnabled = context.actionsEnabled,
                    onOpenVersion = { uiVersionId -> onEvent(HydraUiEvent.OpenUiVersion(uiVersionId)) },
                    onRestoreVersion = restoreOnly,
                    onResetToDefault = resetLayoutAndOpen,
                    onBack = { showUiHistory = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("hydra_ui_history_screen"),
                )
            } else if (selectedDestination != null) {
                val scrollState = androidx.compose.foundation.rememberScrollState()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .testTag("hydra_screen_content"),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When an error is set, the banner sits above the page content and scrolls
                    // with it.
                    if (context.errorMessage != null) {
                        StatusSurface(
                            text = context.errorMessage,
                            modifier = Modifier.testTag("hydra_runtime_error"),
                            onRetry = recoveryDestinationId?.let { id ->
                                {
                                    onEvent(HydraUiEvent.NavigateToDestination(id))
                                }
                            },
                            onResetToDefault = openDefault,
                        )
                    }
                    // The flag is saved per destination id, so moving to another page starts from
                    // false and shows the skeleton instead of the previous page's content.
                    var showPremiumDashboardShell by rememberSaveable(selectedDestination.id) {
                        mutableStateOf(false)
                    }
                    // The flag is cleared, then set again after one frame, so the skeleton is
                    // drawn for at least one frame each time the destination id changes.
                    LaunchedEffect(selectedDestination.id) {
                        showPremiumDashboardShell = false
                        withFrameNanos {}
                        showPremiumDashboardShell = true
                    }
                    if (showPremiumDashboardShell) {
                        HydraPremiumPageRenderer(
                            document = document,
                            page = selectedDestination,
                            context = context,
                            onEvent = onEvent,
                        )
                    } else {
                        HydraPremiumDashboardSkeleton()
                    }
                }
            } else {
                InvalidLayoutSurface(
                    onOpenHistory = openHistory,
                    onReset = resetLayoutAndOpen,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("hydra_invalid_layout_state"),
                )
            }
        }
        }
        // The dialogs sit in the outer Box, outside both branches, so they stay up while the
        // detail screen is showing.
        if (showRestoreConfirmation) {
            AlertDialog(
                onDismissRequest = {
                    showRestoreConfirmation = false
                },
                title = {
                    Text(HydraSelectedLocale.text("Restore previous UI version?", "ხირის წინა გარეგნობაზე დაბრუნება?", localeTag = context.localeTag))
                },
                text = {
                    Text(HydraSelectedLocale.text("Your records will stay the same.", "თქვენი ჩანაწერები უცვლელი დარჩება.", localeTag = context.localeTag))
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showRestoreConfirmation = false
                        },
                    ) {
                        Text(HydraSelectedLocale.cancel(context.localeTag))
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showRestoreConfirmation = false
                            onEvent(HydraUiEvent.RestoreLastKnownGoodRequested)
                            showUiHistory = false
                            showRestoreSuccess = true
                        },
                    ) {
                        Text(HydraSelectedLocale.restorePrevious(context.localeTag))
                    }
                },
            )
        }
        if (showRestoreSuccess) {
            AlertDialog(
                onDismissRequest = {
                    showRestoreSuccess = false
                },
                title = {
                    Text(HydraSelectedLocale.restoredTitle(context.localeTag))
                },
                text = {
                    Text(HydraSelectedLocale.restoredMessage(context.localeTag))
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showRestoreSuccess = false
                        },
                    ) {
                        Text(HydraSelectedLocale.ok(context.localeTag))
                    }
                },
            )
        }
    }
}
@Composable
private fun TopContextHeader(
    document: ValidatedHydraDocument,
    context: HydraRenderContext,
    modifier: Modifier = Modifier,
) {
}

/**
 * A button is drawn only for a callback that is passed in. With neither callback, only the text
 * shows.
 */
@Composable
private fun StatusSurface(
    text: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onResetToDefault: (() -> Unit)? = null,
) {
    HydraGlassPanel(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text, color = HydraColors.TextPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (onRetry != null) {
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
                if (onResetToDefault != null) {
                    TextButton(onClick = onResetToDefault) { Text("Reset to default layout") }
                }
            }
        }
    }
}

/**
 * Shown when no page resolves. It offers the history screen or a reset to the default layout.
 */
@Composable
private fun InvalidLayoutSurface(
    onOpenHistory: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        HydraGlassPanel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = HydraSelectedLocale.invalidLayoutTitle(),
                    style = MaterialTheme.typography.titleMedium,
                    color = HydraColors.TextPrimary,
                )
                Text(
                    text = HydraSelectedLocale.invalidLayoutMessage(),
                    color = HydraColors.TextSecondary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TextButton(onClick = onOpenHistory) { Text(HydraSelectedLocale.restorePrevious()) }
                    TextButton(onClick = onReset) { Text(HydraSelectedLocale.useDefaultLayout()) }
                }
            }
        }
    }
}

// Draws one schema component; containers recurse into their children, and nesting deeper than 20 levels falls back.
@Composable
private fun HydraComponentRenderer(
    document: ValidatedHydraDocument,
    component: HydraComponent,
    context: HydraRenderContext,
    onEvent: (HydraUiEvent) -> Unit,
    depth: Int,
    onSelect: (() -> Unit)? = null,
) {
    // Past 20 levels of nesting, a fallback is drawn and no children are visited. Each container
    // passes depth + 1 to its children.
    if (depth > 20) {
        HydraRenderFallback()
        return
    }
    when (component) {
        is ColumnComponent -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            component.children.forEach { child ->
                HydraComponentRenderer(document, child, context, onEvent, depth + 1)
            }
        }
        is RowComponent -> FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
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
            // A field reference the document cannot resolve draws the fallback and ends this call.
            val field = document.field(component.field) ?: run {
                HydraRenderFallback(); return
            }
            val value = displayValue(context.value(component.field))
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
            HydraNumberField(field, component, context, onEvent)
        }
        is DateFieldComponent -> {
            val field = document.field(component.field) ?: run {
                HydraRenderFallback(); return
            }
            val value = displayValue(context.value(component.field))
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
            val action = document.action(component.actionId)
            // Update, delete and read act on an existing record, so they need a selected record of
            // their own entity.
            val requiresRecord = action is LocalUpdateAction || action is LocalDeleteAction || action is LocalReadAction
            val actionEntityId = when (val targetAction = document.action(component.actionId)) {
                is LocalUpdateAction -> targetAction.entityId
                is LocalDeleteAction -> targetAction.entityId
                is LocalReadAction -> targetAction.entityId
                else -> null
            }
            // Any non-null selected id for the action's entity counts as a selection. An unknown
            // action gives a null entity and so no selection.
            val hasRequiredSelection = actionEntityId != null && context.selectedRecordIds[actionEntityId] != null
            val targetEntityId = when (val targetAction = document.action(component.actionId)) {
                is LocalSaveAction -> targetAction.entityId
                is LocalUpdateAction -> targetAction.entityId
                else -> null
            }
            // Save and update are blocked while any required field of their entity is blank. An
            // unknown entity counts as complete.
            val targetIncomplete = targetEntityId?.let { entityId ->
                document.entity(entityId)?.fields?.any { field ->
                    field.required && context.isBlank(HydraFieldRef(entityId, field.id))
                } ?: false
            } ?: false
            // The button is enabled only if actions are allowed, any needed selection exists, and
            // no required field is blank. It shows busy whenever actions are not allowed.
            HydraPremiumButton(
                onClick = { onEvent(HydraRendererEvents.actionRequested(component.actionId)) },
                enabled = context.actionsEnabled && (!requiresRecord || hasRequiredSelection) && !targetIncomplete,
                busy = !context.actionsEnabled,
                modifier = Modifier.testTag(
                    when {
                        // The tag gives busy priority, then missing selection, then incomplete
                        // fields. For example, when busy with nothing selected, the tag ends in
                        // "_busy_disabled".
                        !context.actionsEnabled -> "hydra_action_${component.actionId}_busy_disabled"
                        requiresRecord && !hasRequiredSelection -> "hydra_action_${component.actionId}_disabled"
                        targetIncomplete -> "hydra_action_${component.actionId}_incomplete"
                        else -> "hydra_action_${component.actionId}"
                    },
                ),
            ) { Text(HydraTextResolver.resolve(component.label, context.localeTag)) }
        }
        is ListComponent -> {
            // At most the first 100 records of the entity are drawn.
            val records = context.recordsByEntity[component.entityId].orEmpty().take(100)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("hydra_list_${component.entityId}"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                records.forEach { record ->
                    val isSelected = context.selectedRecordIds[component.entityId] == record.recordId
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
                        Modifier.border(2.dp, Color(0xFF7EE787), RoundedCornerShape(20.dp))
                    } else {
                        Modifier
                    },
                )
                .testTag(if (context.selectedRecord) "hydra_record_selected" else "hydra_record"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                component.children.forEach { child ->
                    HydraComponentRenderer(document, child, context, onEvent, depth + 1)
                }
            }
        }
        is EmptyStateComponent -> {
            // The empty state appears only when every entity's record list is empty. It also
            // appears when no entity has records loaded at all.
            if (context.recordsByEntity.values.all { records -> records.isEmpty() }) {
                HydraGlassPanel(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(HydraTextResolver.resolve(component.title, context.localeTag), color = Color.White, style = MaterialTheme.typography.titleMedium)
                        component.message?.let { Text(HydraTextResolver.resolve(it, context.localeTag), color = Color(0xFFD6E7EF)) }
                    }
                }
            }
        }
        is DividerComponent -> HorizontalDivider(color = Color(0xFF9BE8FF).copy(alpha = 0.34f))
        is BadgeComponent -> Surface(shape = RoundedCornerShape(50), color = Color(0xFF0B3140).copy(alpha = 0.88f), contentColor = Color(0xFFB9F2FF)) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { PlainHydraText(component.text, component.field, document, context, MaterialTheme.typography.labelLarge) }
        }
        is StatsCardComponent -> HydraGlassPanel(Modifier) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(HydraTextResolver.resolve(component.title, context.localeTag), color = Color(0xFFB9F2FF), style = MaterialTheme.typography.labelLarge)
                val calculationValue = context.resolvedCalculationValues[component.calculationId]
                // A missing calculation result draws an empty string. Any other result is drawn
                // with toString.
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
            // A value that is not a number, or is missing, is drawn as 0.0 progress.
            val number = when (val value = context.value(component.field)) {
                is HydraRenderValue.Number -> value.value
                is HydraRenderValue.Integer -> value.value.toDouble()
                else -> 0.0
            }
            // A value that safeProgress rejects draws the fallback in place of the bar.
            val progress = HydraRendererPolicy.safeProgress(number) ?: run {
                HydraRenderFallback(); return
            }
            LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth())
        }
        is InfoBoxComponent -> Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF082434).copy(alpha = 0.82f),
            contentColor = Color.White,
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                component.title?.let { title -> Text(HydraTextResolver.resolve(title, context.localeTag), style = MaterialTheme.typography.titleSmall) }
                Text(HydraTextResolver.resolve(component.message, context.localeTag), style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> Unit
    }
}

@Composable
private fun PlainHydraText(
    text: HydraText,
    ref: HydraFieldRef?,
    document: ValidatedHydraDocument,
    context: HydraRenderContext,
    style: TextStyle,
    withLabel: Boolean = false,
) {
    // A value bound to the field takes precedence over the static text. The static text is used
    // only when no display value resolves.
    val dynamicValue = ref?.let { reference -> context.valueForDisplay(reference) }
    val displayText = dynamicValue?.let { value -> displayValue(value) }
        ?: HydraTextResolver.resolve(text, context.localeTag)
    val label = ref?.let { reference -> document.field(reference)?.label }?.let { labelText ->
        HydraTextResolver.resolve(labelText, context.localeTag)
    }
    // The label is prefixed only when asked for, when the field has a label, and when the text is
    // not blank. For example, label "Amount" and value "12" give "Amount: 12".
    val formattedDisplayText = if (withLabel && label != null && displayText.isNotBlank()) {
        "$label: $displayText"
    } else {
        displayText
    }
    Text(
        text = formattedDisplayText,
        style = style,
        color = HydraColors.TextPrimary,
    )
}
