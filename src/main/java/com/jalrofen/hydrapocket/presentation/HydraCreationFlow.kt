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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprint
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
 * Runs the creation steps as a state machine that depends on which state is still null: no mode
 * shows the mode picker, no draft shows the goal and suggestions, no proposal shows the draft
 * editor, and a proposal shows the summary. Each step returns early, so only one step is ever on
 * screen.
 */
@Composable
fun HydraCreationFlow(
    onClose: () -> Unit,
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    onRequestPro: () -> Unit,
    onCreated: ((HydraCreationResult.Success) -> Unit)? = null,
) {
    // All of this state uses remember, not rememberSaveable, so it survives recomposition but is
    // lost when the composition is recreated, for example on a configuration change.
    val engine = remember { HydraCreationEngine() }
    // Only the first configured locale is used. It is passed to every engine call and text
    // resolution, so the suggestions and labels follow it.
    val localeTag = LocalConfiguration.current.locales[0].toLanguageTag()
    var mode by remember { mutableStateOf<HydraCreationMode?>(null) }
    var goal by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<HydraCreationSuggestion>>(emptyList()) }
    var draft by remember { mutableStateOf<HydraCreationDraft?>(null) }
    var proposal by remember { mutableStateOf<HydraCreationSummary?>(null) }
    var created by remember { mutableStateOf<HydraCreationResult.Success?>(null) }
    var feedback by remember { mutableStateOf<HydraCreationErrorCode?>(null) }
    // Once a tool has been created, its document replaces the creation flow.
    created?.let { success -> HydraDocumentHost(success.document, localeTag, onClose); return }
    Box(Modifier.fillMaxSize().semantics { isTraversalGroup = false }) {
        Image(painterResource(R.drawable.hydra_background_official), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Dims the full-bleed background to 62% so the white text stays readable on any part of
        // the image.
        Box(Modifier.fillMaxSize().background(Color(0xFF020814).copy(alpha = 0.62f)))
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            CreationHeader(onClose)
            // weight(1f) gives the list the height left under the header. imePadding keeps the
            // goal field above the soft keyboard.
            LazyColumn(Modifier.fillMaxWidth().weight(1f).imePadding(), contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item { Text(stringResource(R.string.creation_subtitle), color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.bodyLarge) }
                if (mode == null) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text(stringResource(R.string.creation_mode_heading), color = Color.White, style = MaterialTheme.typography.titleLarge)
                            // The goal mode is only entered with Pro. Without Pro the card shows
                            // the lock badge and the Pro message, and tapping it calls
                            // onRequestPro.
                            CreationModeCard(
                                title = R.string.creation_mode_goal_title,
                                description = if (entitlement.isPro) R.string.creation_mode_goal_body else R.string.creation_requires_pro_message,
                                testTag = "creation_mode_goal",
                                locked = !entitlement.isPro,
                            ) { if (entitlement.isPro) mode = HydraCreationMode.GOAL else onRequestPro() }
                        }
                    }
                    item {
                        // Suggestions are cleared on every mode choice so that a list from an
                        // earlier pass is not shown under the new mode.
                        CreationModeCard(R.string.creation_mode_blueprint_title, R.string.creation_mode_blueprint_body, "creation_mode_blueprint") { mode = HydraCreationMode.BLUEPRINT; suggestions = emptyList() }
                    }
                    item {
                        OutlinedButton(
                            onClick = { mode = HydraCreationMode.GUIDED; suggestions = emptyList() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("creation_mode_guided"),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                        ) { Text(stringResource(R.string.creation_mode_guided_button)) }
                    }
                    // Ends the list here so that no later step is emitted while no mode has been
                    // chosen.
                    return@LazyColumn
                }
                if (draft == null) {
                    item {
                        val goalDescription = stringResource(R.string.creation_goal_content_description)
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // BLUEPRINT mode has no goal input, so Continue can go straight to the
                            // suggestions.
                            if (mode != HydraCreationMode.BLUEPRINT) {
                                Text(stringResource(R.string.creation_goal_placeholder), color = Color.White.copy(alpha = 0.86f))
                                OutlinedTextField(
                                    value = goal,
                                    onValueChange = { goal = it; feedback = null },
                                    modifier = Modifier.fillMaxWidth().testTag("creation_goal_input").semantics { contentDescription = goalDescription },
                                    label = { Text(stringResource(R.string.creation_goal_placeholder)) },
                                    minLines = 3,
                                    supportingText = { Text(stringResource(R.string.creation_goal_helper), color = Color.White.copy(alpha = 0.82f)) },
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = Color.White,
                                        unfocusedTextColor = Color.White,
                                        focusedBorderColor = Color.White.copy(alpha = 0.9f),
                                        unfocusedBorderColor = Color.White.copy(alpha = 0.62f),
                                        cursorColor = Color.White,
                                        focusedLabelColor = Color.White.copy(alpha = 0.9f),
                                        unfocusedLabelColor = Color.White.copy(alpha = 0.82f),
                                        focusedSupportingTextColor = Color.White.copy(alpha = 0.8f),
                                        unfocusedSupportingTextColor = Color.White.copy(alpha = 0.78f),
                                    ),
                                )
                            }
                            feedback?.let { code -> CreationFeedback(code) }
                            HydraPremiumButton(
                                onClick = {
                                    if (mode != HydraCreationMode.BLUEPRINT && goal.isBlank()) {
                                        // Only modes with a goal input require a non-blank goal.
                                        // Whitespace counts as empty.
                                        feedback = HydraCreationErrorCode.EMPTY_GOAL
                                    } else {
                                        // mode is non-null here because the mode-picker step
                                        // returned early. In BLUEPRINT mode the goal may be blank
                                        // and is still passed to the engine.
                                        suggestions = engine.suggestions(mode!!, goal, localeTag)
                                        feedback = null
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().testTag("creation_continue"),
                            ) { Text(stringResource(R.string.creation_continue)) }
                        }
                    }
                    // Keys must be unique within one list, because LazyColumn rejects duplicate
                    // keys. The engine must therefore never suggest the same blueprint id twice.
                    items(suggestions, key = { it.blueprint.id }) { suggestion ->
                        val locked = suggestion.blueprint.requiresPro && !entitlement.isPro
                        BlueprintCard(suggestion.blueprint, localeTag, locked) {
                            if (locked) {
                                onRequestPro()
                            } else {
                                // The engine also gets the entitlement and channel, so it can
                                // refuse the blueprint. A refusal only sets feedback, and the user
                                // stays on the suggestion list.
                                when (val result = engine.applyBlueprint(suggestion.blueprint, entitlement, channel, localeTag)) {
                                    is DraftResult.Draft -> { draft = result.draft; feedback = null }
                                    is DraftResult.Error -> feedback = result.result.code
                                }
                            }
                        }
                    }
                    return@LazyColumn
                }
                if (proposal == null) {
                    item {
                        // draft is non-null at this point because the earlier step returned while
                        // it was null. Review reads draft when clicked, so it compiles the latest
                        // edit.
                        CreationDraftEditor(draft!!, localeTag, feedback, { draft = it }, { feedback = it }, {
                            when (val result = engine.compile(draft!!, localeTag)) {
                                is HydraCreationResult.Success -> proposal = result.summary
                                is HydraCreationResult.Failure -> feedback = result.code
                            }
                        }, { current, command -> engine.applyCommand(current, command, localeTag) })
                    }
                    return@LazyColumn
                }
                item {
                    // Edit clears only the proposal and the feedback. The draft is kept, so the
                    // editor reopens with the user's changes.
                    CreationSummary(proposal!!, localeTag, feedback, { proposal = null; feedback = null }, {
                        // The current draft is compiled again instead of reusing the shown
                        // proposal, so the result comes from the same compile path. A failure
                        // keeps the summary open and shows the error.
                        when (val result = engine.compile(draft!!, localeTag)) {
                            is HydraCreationResult.Success -> {
                                // Setting created makes the next composition show the document
                                // host in place of the flow. onCreated is optional and gets the
                                // same Success.
                                created = result
                                onCreated?.invoke(result)
                            }
                            is HydraCreationResult.Failure -> feedback = result.code
                        }
                    })
                }
            }
        }
    }
}
@Composable
private fun CreationHeader(onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text(stringResource(R.string.creation_title), Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        // The minimum height of 48dp keeps the close control at a usable touch target size.
        TextButton(onClose, Modifier.heightIn(min = 48.dp)) { Text("✕") }
    }
}
@Composable
private fun CreationModeCard(title: Int, description: Int, testTag: String? = null, locked: Boolean = false, onClick: () -> Unit) {
    // The test tag is added only when one is given, so cards without a tag carry no testTag
    // modifier.
    HydraPremiumButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).then(if (testTag != null) Modifier.testTag(testTag) else Modifier), primary = false, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) { if (locked) ProBadge(); Text(stringResource(title), style = MaterialTheme.typography.titleMedium); Text(stringResource(description), color = LocalContentColor.current.copy(alpha = 0.82f), style = MaterialTheme.typography.bodyMedium) } }
}
@Composable
private fun BlueprintCard(blueprint: HydraBlueprint, localeTag: String, locked: Boolean = false, onClick: () -> Unit) {
    // The test tag adds "_locked" for locked blueprints. For example, id "notes" gives
    // "creation_blueprint_notes_locked".
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = 72.dp).testTag("creation_blueprint_${blueprint.id}${if (locked) "_locked" else ""}"), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { if (locked) ProBadge(); Text(HydraTextResolver.resolve(blueprint.name, localeTag), color = Color.White, style = MaterialTheme.typography.titleMedium); Text(HydraTextResolver.resolve(blueprint.description, localeTag), color = Color(0xFFD5E9F5), style = MaterialTheme.typography.bodyMedium) }
    }
}
@Composable
private fun ProBadge(modifier: Modifier = Modifier) {
    Text(stringResource(R.string.free_locked_badge), color = Color(0xFF0B1622), style = MaterialTheme.typography.labelSmall, modifier = modifier.testTag("pro_badge").background(Color(0xFF7EE787), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}
@Composable
private fun CreationDraftEditor(draft: HydraCreationDraft, localeTag: String, feedback: HydraCreationErrorCode?, onDraftChange: (HydraCreationDraft)->Unit, onFeedback: (HydraCreationErrorCode?)->Unit, onReview: ()->Unit, apply: (HydraCreationDraft, HydraCreationCommand)->DraftResult) {
    HydraGlassPanel(Modifier.fillMaxWidth()) {
        // Every keystroke goes through RenameTool. The field shows draft.toolName, so input the
        // engine rejects never appears, and only the error is shown.
        OutlinedTextField(draft.toolName, { name ->
            when (val result = apply(draft, HydraCreationCommand.RenameTool(name))) {
                is DraftResult.Draft -> { onDraftChange(result.draft); onFeedback(null) }
                is DraftResult.Error -> onFeedback(result.result.code)
            }
        }, modifier=Modifier.fillMaxWidth().testTag("creation_tool_name"), label={Text(stringResource(R.string.creation_tool_name_label))})
        Text(stringResource(R.string.creation_modules_heading), color=Color.White, style=MaterialTheme.typography.titleLarge)
        // Each module card gets its own test tag made from the module id.
        draft.modules.forEach { selection -> Surface(Modifier.fillMaxWidth(), shape=RoundedCornerShape(20.dp), color=Color(0xFF0A2533).copy(alpha=.86f)){ Column(Modifier.padding(14.dp).testTag("creation_module_${selection.module.id}"), verticalArrangement=Arrangement.spacedBy(10.dp)){ Column{Text(HydraTextResolver.resolve(selection.module.name,localeTag),color=Color.White,fontWeight=FontWeight.SemiBold);Text(if(selection.module.required) stringResource(R.string.module_required) else stringResource(R.string.module_optional),color=Color.White.copy(alpha=.65f))}
                // Only optional modules get an enable or disable control. Required modules cannot
                // be toggled here.
                if(!selection.module.required) Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,Alignment.CenterVertically){
                    Text(if(selection.enabled) stringResource(R.string.module_enable) else stringResource(R.string.module_disable),Modifier.weight(1f),color=Color.White.copy(alpha=.8f))
                    OutlinedButton({
                        // The command flips the module's current state: an enabled module is sent
                        // DisableModule and a disabled one EnableModule.
                        val command = if (selection.enabled) HydraCreationCommand.DisableModule(selection.module.id) else HydraCreationCommand.EnableModule(selection.module.id)
                        when (val result = apply(draft, command)) {
                            is DraftResult.Draft -> { onDraftChange(result.draft); onFeedback(null) }
                            is DraftResult.Error -> onFeedback(result.result.code)
                        }
                    }, Modifier.heightIn(min=48.dp)){Text(if(selection.enabled) stringResource(R.string.module_disable) else stringResource(R.string.module_enable))}
                }
                if(selection.alternatives.isNotEmpty()) Column{Text(stringResource(R.string.creation_alternatives_heading),color=Color.White,fontWeight=FontWeight.SemiBold); selection.alternatives.forEach { alt -> OutlinedButton({
                    // Each alternative applies its own id to this module. The engine decides
                    // whether the change is allowed.
                    when (val result = apply(draft, HydraCreationCommand.SetAlternative(selection.module.id, alt.id))) {
                        is DraftResult.Draft -> { onDraftChange(result.draft); onFeedback(null) }
                        is DraftResult.Error -> onFeedback(result.result.code)
                    }
                }, Modifier.fillMaxWidth().heightIn(min=48.dp), contentPadding=PaddingValues(horizontal=12.dp,vertical=8.dp)) { Column(horizontalAlignment=Alignment.Start){Text(HydraTextResolver.resolve(alt.name,localeTag)); Text(HydraTextResolver.resolve(alt.description,localeTag),color=Color.White.copy(alpha=.68f)); Text(HydraTextResolver.resolve(alt.limitations,localeTag),color=Color.White.copy(alpha=.68f))} } } }
            }
        } }
        draft.modules.firstOrNull { it.enabled }?.let { active -> OutlinedButton({
            when (val result = apply(draft, HydraCreationCommand.SetAlternative(active.module.id, active.alternativeId))) {
                is DraftResult.Draft -> { onDraftChange(result.draft); onFeedback(null) }
                is DraftResult.Error -> onFeedback(result.result.code)
            }
        }, Modifier.fillMaxWidth().heightIn(min=48.dp)) { Text(stringResource(R.string.creation_change_provider)) } }
        // Errors from renaming, toggling, choosing an alternative and compiling are all shown in
        // this one place.
        feedback?.let { CreationFeedback(it) }
        HydraPremiumButton(onReview, Modifier.fillMaxWidth().testTag("creation_review")) { Text(stringResource(R.string.creation_review)) }
    }
}
@Composable
private fun CreationSummary(summary: HydraCreationSummary, localeTag: String, feedback: HydraCreationErrorCode?, onChange: ()->Unit, onCreate: ()->Unit) {
    HydraGlassPanel(Modifier.fillMaxWidth()) { Text(stringResource(R.string.creation_will_create),color=Color.White,style=MaterialTheme.typography.titleLarge); Text(summary.toolName,color=Color(0xFFBDEEFF),fontWeight=FontWeight.SemiBold,style=MaterialTheme.typography.headlineSmall); Text(stringResource(R.string.creation_summary_intro),color=Color(0xFFD5E9F5),style=MaterialTheme.typography.bodyLarge); summary.modules.forEach { module -> Surface(Modifier.fillMaxWidth(), shape=RoundedCornerShape(18.dp), color=Color(0xFF0A2533).copy(alpha=.9f)){ Column(Modifier.padding(14.dp).testTag("creation_summary_module_${module.id}"), verticalArrangement=Arrangement.spacedBy(5.dp)){Text(HydraTextResolver.resolve(module.name,localeTag),color=Color.White,fontWeight=FontWeight.SemiBold);Text(HydraTextResolver.resolve(module.description,localeTag),color=Color.White.copy(alpha=.72f));Text(if(module.required)stringResource(R.string.module_required)else stringResource(R.string.module_optional),color=Color.White.copy(alpha=.65f));module.selectedAlternative?.let{alternative -> val alternativeName = HydraTextResolver.resolve(alternative.name,localeTag); Text(stringResource(R.string.creation_selected_user_interface_prefix,alternativeName)+" ${HydraTextResolver.resolve(alternative.description,localeTag)} ${HydraTextResolver.resolve(alternative.limitations,localeTag)}".trim(),color=Color.White.copy(alpha=.7f))}} } }
        feedback?.let { CreationFeedback(it) }
        HydraPremiumButton(onCreate, Modifier.fillMaxWidth().testTag("creation_confirm")) { Text(stringResource(R.string.creation_confirm)) }; OutlinedButton(onChange, Modifier.fillMaxWidth().heightIn(min=48.dp)) { Text(stringResource(R.string.creation_edit)) }
    }
}
@Composable
private fun CreationFeedback(code: HydraCreationErrorCode) {
    Text(stringResourceForError(code), color=MaterialTheme.colorScheme.error)
}
@Composable
private fun stringResourceForError(code: HydraCreationErrorCode): String = when(code){HydraCreationErrorCode.EMPTY_GOAL->stringResource(R.string.creation_error_empty); HydraCreationErrorCode.INPUT_LIMIT_EXCEEDED,HydraCreationErrorCode.LIMIT_EXCEEDED->stringResource(R.string.creation_error_limit); else->stringResource(R.string.creation_error_generic)}
