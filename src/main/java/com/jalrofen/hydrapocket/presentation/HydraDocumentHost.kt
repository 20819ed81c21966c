/*
 * Shows a validated document on screen and drives it through a runtime coordinator. The
 * coordinator works over a Room-backed local store that lives only as long as this composition. UI
 * events from the tabs, the renderer and the dialogs are launched in the composition's coroutine
 * scope into the coordinator's suspending handlers. The coordinator's state flow then drives
 * recomposition of the tabs, the current screen, the dialogs and the snackbars. A rendezvous
 * channel ties the two together, so that each busy phase of the coordinator is paired with the UI
 * observing that busy state. Error feedback maps an error path to a schema field to choose its
 * test tag and message.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.store.RandomHydraRecordIdGenerator
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.renderer.rendering.HydraRenderer
import com.jalrofen.hydrapocket.core.renderer.safety.HydraScreenCatalog
import com.jalrofen.hydrapocket.core.renderer.safety.HydraScreenCatalogResult
import com.jalrofen.hydrapocket.core.runtime.HydraRuntimeCoordinator
import com.jalrofen.hydrapocket.core.runtime.HydraRuntimeNotice
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.core.storage.RoomHydraLocalStoreFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the whole document UI and owns the store and coordinator lifetimes. The store is closed
 * on dispose. Changing the document or the locale builds a new coordinator, and the keyed
 * LaunchedEffect then runs initialize again for it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HydraDocumentHost(document: ValidatedHydraDocument,localeTag: String,onClose: () -> Unit) {
    // The coordinator suspends on the gate until the busy state has been observed by the UI.
    val context = LocalContext.current.applicationContext; val store = remember(context) { RoomHydraLocalStoreFactory.create(context) }; DisposableEffect(store) { onDispose { store.close() } }; val gate = remember { Channel<Unit>() }; val coordinator = remember(document, localeTag, store, gate) {
        // The awaitBusyPresentation callback receives from the channel created with default
        // (rendezvous) capacity. It therefore resumes only when the busy effect below sends, and
        // each send pairs with exactly one receive.
        HydraRuntimeCoordinator(document, localeTag, store, RandomHydraRecordIdGenerator(), awaitBusyPresentation = { gate.receive() })
    }; val state by coordinator.state.collectAsState(); LaunchedEffect(state.busy) { if (state.busy) gate.send(Unit) }; val scope = rememberCoroutineScope(); LaunchedEffect(coordinator) { coordinator.initialize() }
    // Actions are disabled while busy. The catalog is built once per document and locale, and any
    // result other than Ready yields no destinations, which hides the tab row.
    val renderContext = state.renderContext.copy(actionsEnabled = !state.busy); val destinations = remember(document, localeTag) { (HydraScreenCatalog.create(document, HydraRenderContext(localeTag)) as? HydraScreenCatalogResult.Ready)?.destinations.orEmpty() }; val current = state.currentScreenId
    Column(Modifier.fillMaxSize().background(Color(0xFF06121D)).windowInsetsPadding(WindowInsets.safeDrawing).semantics(properties = TestTagSemantics).testTag("hydra_document_host"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 4.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) { TextButton(onClose, Modifier.heightIn(min = 48.dp).testTag("hydra_tool_close")) { CloseHydraDocumentIcon() } }
        // Tabs appear only with two or more destinations and a known screen. indexOfFirst gives -1
        // when the current screen is not in the catalog, and coerceAtLeast turns that into 0, so
        // the first tab is taken as selected. For example, current "b" with destinations [a, c]
        // selects index 0.
        if (destinations.size > 1 && current != null) { val selected = destinations.indexOfFirst { it.screenId == current }.coerceAtLeast(0); ScrollableTabRow(selected, containerColor = Color(0xFF06121D), contentColor = HydraVisualTokens.cyanStrong, edgePadding = 16.dp, divider = {}) { destinations.forEach { destination -> Tab(selected = destination.screenId == current, onClick = { scope.launch { coordinator.handle(HydraUiEvent.ScreenNavigationRequested(destination.screenId)) } }, modifier = Modifier.heightIn(min = 48.dp).testTag("hydra_tab_" + destination.screenId), text = { Text(destination.title) }) } } }
        // The weighted Box takes whatever height remains below the close row and tabs. Without a
        // current screen it shows a static ready panel instead of the renderer. The busy spinner
        // is overlaid at the top end.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { if (current != null) HydraRenderer(document, current, Modifier.fillMaxSize(), renderContext) { scope.launch { coordinator.handle(it) } } else HydraGlassPanel(Modifier.padding(20.dp).fillMaxWidth()) { HydraEyebrow(R.string.catalog_ready); HydraTitle(R.string.document_ready); HydraBodyText(R.string.document_ready_body) }; if (state.busy) CircularProgressIndicator(Modifier.align(Alignment.TopEnd).padding(20.dp).size(28.dp).testTag("hydra_actions_busy_disabled"), color = HydraVisualTokens.cyanStrong, strokeWidth = 3.dp) }
    }
    // Dismissing the dialog outside its buttons cancels, just as the cancel button does. Only
    // accepting runs the confirmed action, which is launched because it suspends.
    state.pendingConfirmation?.let { AlertDialog(coordinator::cancelPendingConfirmation, { TextButton({ scope.launch { coordinator.confirmPendingAction() } }, Modifier.testTag("hydra_confirm_delete_accept"), colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { acceptLabel() } }, Modifier.testTag("hydra_confirm_delete"), { TextButton({ coordinator.cancelPendingConfirmation() }, Modifier.testTag("hydra_confirm_delete_cancel")) { cancelLabel() } }, title = { deleteTitle() }, text = { deleteText() }) }
    // A busy rejection is shown in preference to the last error when both are set.
    state.dialog?.let { AlertDialog(coordinator::dismissDialog, { TextButton({ coordinator.dismissDialog() }) { okLabel() } }, title = { Text(HydraTextResolver.resolve(it.title, localeTag)) }, text = { Text(HydraTextResolver.resolve(it.message, localeTag)) }) }; val rejection = state.lastBusyRejection ?: state.lastError
    if (state.notice != null || rejection != null) Box(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        Alignment.BottomCenter
    ) {
        state.notice?.let {
            // Keying on noticeSequence rather than on the notice itself restarts the 2.5 second
            // timer when the same notice kind is raised again.
            LaunchedEffect(state.noticeSequence) { delay(2_500); coordinator.consumeNotice() }
            Snackbar(Modifier.padding(16.dp).testTag(
                when (it) {
                    HydraRuntimeNotice.SAVED -> "hydra_runtime_saved"
                    HydraRuntimeNotice.UPDATED -> "hydra_runtime_updated"
                    HydraRuntimeNotice.DELETED -> "hydra_runtime_deleted"
                }
            )) {
                Text(
                    stringResource(
                        when (it) {
                            HydraRuntimeNotice.SAVED -> R.string.runtime_record_saved
                            HydraRuntimeNotice.UPDATED -> R.string.runtime_record_updated
                            HydraRuntimeNotice.DELETED -> R.string.runtime_record_deleted
                        }
                    )
                )
            }
        }
        // The field lookup feeds both the test tag and the message text, so both use the same
        // field.
        rejection?.let {
            val field = fieldForErrorPath(document, it.path)
            Snackbar(
                Modifier.padding(16.dp).testTag(
                    when {
                        // The order of checks matters. A busy rejection wins first, and a date
                        // problem is checked before the general field case. A field problem whose
                        // path matches no field falls through to the generic tag.
                        it.code == HydraActionErrorCode.ACTION_IN_PROGRESS -> "hydra_runtime_busy_rejection"
                        isDateFormatProblem(it.code, field) -> "hydra_runtime_failure_date"
                        isFieldProblem(it.code) && field != null -> "hydra_runtime_failure_field"
                        else -> "hydra_runtime_failure"
                    }
                ),
                action = { TextButton({ coordinator.consumeFeedback() }) { dismissLabel() } }
            ) { Text(feedbackMessage(it, field, localeTag)) }
        }
    }
}

/**
 * Resolves an error path to the schema field it names, or null when the path has no field part.
 */
private fun fieldForErrorPath(document: ValidatedHydraDocument, path: String): HydraField? {
    // The empty-string default applies when "values." is absent. "values.dueDate" gives "dueDate",
    // "record.values.a.b" gives "a.b", and a plain "values." gives an empty id, which becomes
    // null.
    val fieldId = path.substringAfter("values.", "").takeIf(String::isNotEmpty) ?: return null
    // Fields from every entity are searched in schema order. An id shared by two entities
    // therefore resolves to the first one found.
    return document.schema.entities.flatMap(HydraEntity::fields).firstOrNull { it.id == fieldId }
}

/**
 * These are the codes treated as a problem with a single field's value.
 */
private fun isFieldProblem(code: HydraActionErrorCode) = code in setOf(
    HydraActionErrorCode.VALIDATION_FAILED,
    HydraActionErrorCode.TYPE_MISMATCH,
    HydraActionErrorCode.LIMIT_EXCEEDED
)

/**
 * This is false whenever the field is null, because a null type matches neither date type.
 */
private fun isDateFormatProblem(code: HydraActionErrorCode, field: HydraField?) =
    isFieldProblem(code) && (field?.type == HydraFieldType.DATE || field?.type == HydraFieldType.DATETIME)

/**
 * Picks the snackbar text with the same precedence as the tag, except that there is no busy
 * branch: ACTION_IN_PROGRESS gets the generic failure text. The field-specific message inserts the
 * field label resolved for the current locale.
 */
@Composable
private fun feedbackMessage(error: HydraActionError, field: HydraField?, localeTag: String) = when {
    isDateFormatProblem(error.code, field) -> stringResource(R.string.runtime_error_date_format)
    isFieldProblem(error.code) && field != null -> stringResource(R.string.runtime_error_field_invalid, HydraTextResolver.resolve(field.label, localeTag))
    else -> stringResource(R.string.runtime_action_failed)
}

/**
 * The close button's accessibility description comes from the action_back string.
 */
@Composable
private fun CloseHydraDocumentIcon() = Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_back))

@Composable
private fun acceptLabel() = Text(stringResource(R.string.runtime_delete_confirm))

@Composable
private fun cancelLabel() = Text(stringResource(R.string.runtime_delete_cancel))

@Composable
private fun deleteTitle() = Text(stringResource(R.string.runtime_delete_title))

@Composable
private fun deleteText() = Text(stringResource(R.string.runtime_delete_message))

@Composable
private fun okLabel() = Text(stringResource(R.string.runtime_dialog_ok))

/**
 * This uses the same string resource as okLabel.
 */
@Composable
private fun dismissLabel() = Text(stringResource(R.string.runtime_dialog_ok))
