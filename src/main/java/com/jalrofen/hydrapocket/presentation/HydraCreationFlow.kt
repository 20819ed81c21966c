/*
 * Shows a full-screen creation flow in stages: choose a mode, pick a suggestion, edit a draft,
 * review a summary, then confirm. HydraCreationFlow keeps all stage data in remembered states and
 * picks the stage from which of mode, draft and proposal are still null, checked in that order.
 * The editor and summary panels below keep no state of their own. They render what they are given
 * and report edits through callbacks, and draft edits go through an applyCommand function that
 * returns a DraftResult. Error codes from any stage are shown as one of three localized messages.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprint
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import com.jalrofen.hydrapocket.core.monetization.VerifiedCurrentEntitlement
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver

/**
 * The stage is worked out on every composition, not stored. With mode null it shows the three mode
 * items. With mode set and draft null it shows the goal panel and one item per suggestion. With a
 * draft but no proposal it shows the editor, and otherwise the summary. Each branch ends with
 * return@LazyColumn, so only one stage's items are emitted.
 */
@Composable
fun HydraCreationFlow(
    onClose: () -> Unit,
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    onRequestPro: () -> Unit,
    onCreated: (HydraCreationResult.Success) -> Unit,
) {
    // The engine is remembered, so one instance is kept across recompositions. Because these are
    // remember and not rememberSaveable, it and all the states below reset when this composable
    // leaves composition or the activity is recreated.
    val engine = remember { HydraCreationEngine() }
    // This reads only the first configured locale and turns it into a language tag such as
    // "en-US". That tag is passed to every HydraTextResolver lookup and engine-facing item.
    val localeTag = LocalConfiguration.current.locales[0].toLanguageTag()
    // A null mode is what selects the first stage. Setting it to any value moves the flow on to
    // the suggestion stage.
    val mode = remember { mutableStateOf<HydraCreationMode?>(null) }
    val goal = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<HydraCreationSuggestion>>(emptyList()) }
    // The draft stays null until a suggestion item sets it. Once it is set, the suggestion list is
    // no longer emitted.
    val draft = remember { mutableStateOf<HydraCreationDraft?>(null) }
    val proposal = remember { mutableStateOf<HydraCreationSummary?>(null) }
    // One error slot is shared by the goal panel, the suggestion items, the editor and the
    // summary. A code set in one stage therefore stays visible in the next stage until something
    // clears it.
    val feedback = remember { mutableStateOf<HydraCreationErrorCode?>(null) }
    Box(Modifier.fillMaxSize().semantics { isTraversalGroup = false }) {
        // The image is cropped to fill the screen. The next Box is drawn above it, because later
        // Box children are drawn on top, and it dims the image with the background token at 62%
        // opacity.
        Image(painterResource(R.drawable.hydra_background_official), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(HydraVisualTokens.background.copy(alpha = 0.62f)))
        // The safeDrawing insets keep the header and list clear of the system bars and display
        // cutouts.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            CreationHeader(onClose)
            // weight(1f) gives the list all the height left below the header. imePadding shrinks
            // the list when the keyboard opens so the text fields can still be scrolled into view.
            LazyColumn(Modifier.fillMaxWidth().weight(1f).imePadding(), contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item { Text(stringResource(R.string.creation_intro), color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.bodyLarge) }
                if (mode.value == null) {
                    // The words mode is gated by the free-tier policy; the template and example
                    // modes fill the suggestions as soon as they are chosen.
                    item { WordsModeItem(entitlement, channel, onRequestPro, mode) }
                    item { TemplateModeItem(mode, suggestions) }
                    item { CreationModeItemContent(mode, suggestions) }
                    return@LazyColumn
                }
                if (draft.value == null) {
                    item { GlassPanelItemContent(mode, goal, engine, localeTag, suggestions, feedback) }
                    // Keys must be unique within one list, because LazyColumn rejects duplicate
                    // keys. The suggestions must therefore never hold the same blueprint id twice.
                    val shown = suggestions.value
                    // The list is read once into shown, so the item count, the keys and each
                    // item's content all come from the same list in this composition.
                    items(shown.size, ItemKeyAt({ BlueprintIdSelector(it as HydraCreationSuggestion) }, shown), ItemContentTypeAt(NullContentType(), shown)) { index -> SuggestionItemContent(shown, entitlement, channel, localeTag, onRequestPro, engine, draft, feedback, index) }
                    return@LazyColumn
                }
                // This stage is reached only once a draft exists and no summary has been proposed
                // yet.
                if (proposal.value == null) {
                    item { CreationDraftItem(localeTag, draft, feedback, engine, proposal) }
                    return@LazyColumn
                }
                // Create hands the result to onCreated, which saves the tool and opens it.
                item { CreationSummaryItem(localeTag, proposal, feedback, engine, onCreated, draft) }
            }
        }
    }
}
/**
 * The title takes the remaining width through weight, so a long title wraps instead of pushing the
 * close button off screen. The button keeps at least a 48dp touch height.
 */
@Composable
private fun CreationHeader(onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text(stringResource(R.string.creation_title), Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        TextButton(onClose, Modifier.heightIn(min = 48.dp)) { Text("✕") }
    }
}
/**
 * title and description are string resource ids. The test tag is added only when one is given.
 * locked only adds the badge above the title: the click still goes to onClick, so the caller
 * decides what a locked card does.
 */
@Composable
internal fun CreationModeCard(title: Int, description: Int, testTag: String? = null, locked: Boolean = false, onClick: () -> Unit) {
    HydraPremiumButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).then(if (testTag != null) Modifier.testTag(testTag) else Modifier), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) { if (locked) ProBadge(); Text(stringResource(title), style = MaterialTheme.typography.titleMedium); Text(stringResource(description), color = LocalContentColor.current.copy(alpha = 0.82f), style = MaterialTheme.typography.bodyMedium) } }
}
/**
 * The test tag is built from the blueprint id, with "_locked" added when locked. For example, id
 * "water" gives "creation_blueprint_water_locked". The name and description are resolved for
 * localeTag.
 */
@Composable
internal fun BlueprintCard(blueprint: HydraBlueprint, localeTag: String, locked: Boolean = false, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = 72.dp).testTag("creation_blueprint_${blueprint.id}${if (locked) "_locked" else ""}"), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { if (locked) ProBadge(); Text(HydraTextResolver.resolve(blueprint.name, localeTag), color = Color.White, style = MaterialTheme.typography.titleMedium); Text(HydraTextResolver.resolve(blueprint.description, localeTag), color = HydraVisualTokens.textSecondary, style = MaterialTheme.typography.bodyMedium) }
    }
}
/**
 * Because background comes before padding, the green rounded fill also covers the padding, so the
 * text sits inset inside the badge.
 */
@Composable
private fun ProBadge(modifier: Modifier = Modifier) {
    Text(stringResource(R.string.free_locked_badge), color = Color(0xFF0B1622), style = MaterialTheme.typography.labelSmall, modifier = modifier.testTag("pro_badge").background(Color(0xFF7EE787), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}
/**
 * The editor never changes the draft itself. Each control gets a callback object built from
 * applyCommand, the draft passed in for this composition and the two change handlers. A new draft
 * only appears after the caller stores it and recomposes.
 */
@Composable
internal fun CreationDraftEditor(draft: HydraCreationDraft, localeTag: String, errorCode: HydraCreationErrorCode?, onDraftChanged: (HydraCreationDraft)->Unit, onErrorChanged: (HydraCreationErrorCode?)->Unit, onPropose: ()->Unit, applyCommand: (HydraCreationDraft, HydraCreationCommand)->DraftResult) {
    HydraGlassPanel(Modifier.fillMaxWidth()) {
        OutlinedTextField(draft.toolName, RenameToolCallback(applyCommand, draft, onDraftChanged, onErrorChanged), modifier=Modifier.fillMaxWidth().testTag("creation_tool_name"), label={Text(stringResource(R.string.creation_tool_name))})
        Text(stringResource(R.string.creation_modules_heading), color=Color.White, style=MaterialTheme.typography.titleLarge)
        // One card is drawn per module selection, in the draft's order. Each card is tagged with
        // the selection id.
        draft.modules.forEach { selection -> Surface(Modifier.fillMaxWidth(), shape=RoundedCornerShape(20.dp), color=Color(0xFF0A2533).copy(alpha=.86f)){ Column(Modifier.padding(14.dp).testTag("creation_module_${selection.id}"), verticalArrangement=Arrangement.spacedBy(10.dp)){
                // The switch enables or disables the module. The engine decides whether the
                // change is allowed.
                Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,Alignment.CenterVertically){
                    // The display name comes from the registry using the selection id, so every id
                    // in the draft has to be known to HydraBlueprintRegistry.
                    Text(HydraTextResolver.resolve(HydraBlueprintRegistry.module(selection.id).name,localeTag),Modifier.weight(1f),color=Color.White,fontWeight=FontWeight.SemiBold)
                    Switch(selection.enabled, ModuleToggleCallback(selection, applyCommand, draft, onDraftChanged, onErrorChanged))
                }
                // Each field gets its own row with a remove button. The button keeps the 48dp
                // minimum touch height.
                selection.fields.forEach { field -> Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,Alignment.CenterVertically){
                    Text(HydraTextResolver.resolve(field.label,localeTag),Modifier.weight(1f),color=Color.White.copy(alpha=.8f))
                    TextButton(RemoveFieldCallback(applyCommand, draft, selection, field, onDraftChanged, onErrorChanged), Modifier.heightIn(min=48.dp)){Text(stringResource(R.string.creation_remove_field))}
                } }
            }
        } }
        // Errors from renaming, toggling and removing fields are all shown in this one place.
        errorCode?.let { CreationFeedback(it) }
        // Review calls onPropose directly and does not go through applyCommand. Building the
        // summary is therefore left to the caller.
        HydraPremiumButton(onPropose, Modifier.fillMaxWidth().testTag("creation_review")) { Text(stringResource(R.string.creation_review)) }
    }
}
/**
 * The summary is read-only: it lists the tool name and each module's content. Any error is placed
 * above the buttons, Create is shown first, and the outlined Change button calls onCancel.
 */
@Composable
internal fun CreationSummary(summary: HydraCreationSummary, localeTag: String, errorCode: HydraCreationErrorCode?, onCancel: ()->Unit, onCreate: ()->Unit) {
    HydraGlassPanel(Modifier.fillMaxWidth()) { Text(stringResource(R.string.creation_will_create),color=Color.White,style=MaterialTheme.typography.titleLarge); Text(summary.toolName,color=HydraVisualTokens.cyanStrong,fontWeight=FontWeight.SemiBold,style=MaterialTheme.typography.headlineSmall); Text(stringResource(R.string.creation_summary_intro),color=HydraVisualTokens.textSecondary,style=MaterialTheme.typography.bodyLarge); summary.modules.forEach { module -> Surface(Modifier.fillMaxWidth(), shape=RoundedCornerShape(18.dp), color=Color(0xFF0A2533).copy(alpha=.9f)){ CreationSummaryContent(module, localeTag) } }
        errorCode?.let { CreationFeedback(it) }
        HydraPremiumButton(onCreate, Modifier.fillMaxWidth().testTag("creation_confirm")) { Text(stringResource(R.string.creation_confirm)) }; OutlinedButton(onCancel, Modifier.fillMaxWidth().heightIn(min=48.dp)) { Text(stringResource(R.string.creation_change)) }
    }
}
@Composable
internal fun CreationFeedback(code: HydraCreationErrorCode) {
    Text(stringResourceForError(code), color=MaterialTheme.colorScheme.error)
}
/**
 * EMPTY_GOAL gets its own message, and both limit codes share one message. Every other code,
 * including any added later, falls through to the generic message.
 */
@Composable
private fun stringResourceForError(code: HydraCreationErrorCode): String = when(code){HydraCreationErrorCode.EMPTY_GOAL->stringResource(R.string.creation_error_empty); HydraCreationErrorCode.INPUT_LIMIT_EXCEEDED,HydraCreationErrorCode.LIMIT_EXCEEDED->stringResource(R.string.creation_error_limit); else->stringResource(R.string.creation_error_generic)}
