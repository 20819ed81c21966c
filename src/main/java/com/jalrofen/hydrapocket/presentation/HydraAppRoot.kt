/*
 * Builds the app's root UI: it creates the tool library, the billing gateway, the entitlement
 * repository and the billing coordinator once, then switches between the library, creation, Pro
 * and document screens through one destination state. Search text and sort order key an effect
 * that reloads the tools list through refresh, which also raises a feedback flag on failure. Back
 * presses and close callbacks return to the library, reloading the list after creation or a
 * document. The Pro destination shows the email verification screen for a publisher gateway and
 * the store purchase screen otherwise.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibraryFactory
import com.jalrofen.hydrapocket.core.monetization.EntitlementState
import com.jalrofen.hydrapocket.core.monetization.HydraBillingCoordinator
import com.jalrofen.hydrapocket.core.monetization.HydraBillingRuntime
import com.jalrofen.hydrapocket.core.monetization.HydraEntitlementRepository
import com.jalrofen.hydrapocket.core.monetization.ProductPeriod
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationGateway
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationState
import com.jalrofen.hydrapocket.core.monetization.PurchaseFlowState
import com.jalrofen.hydrapocket.core.monetization.RestoreState
import com.jalrofen.hydrapocket.core.monetization.StoreBillingGateway
import com.jalrofen.hydrapocket.core.monetization.StoreBillingGatewayFactory
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import com.jalrofen.hydrapocket.core.monetization.StoreProduct
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun HydraAppRoot() {
    // The application context is used so the library is not tied to a single activity;
    // remember(context) keeps one library instance across recompositions.
    val context = LocalContext.current.applicationContext
    val library = remember(context) { RoomHydraToolLibraryFactory.create(context) }
    // The result returned by HydraLibraryDisposable is disposed when HydraAppRoot leaves
    // composition or a new library instance replaces the key.
    DisposableEffect(library) { HydraLibraryDisposable(library) }
    // Kept with plain remember and no key, so one gateway lives for this composition; the
    // repository and the coordinator below share that same instance.
    val billingGateway = remember { StoreBillingGatewayFactory.create() }
    val entitlementRepository = remember { HydraEntitlementRepository(billingGateway) }
    DisposableEffect(entitlementRepository) {
        HydraEntitlementDisposable(entitlementRepository)
    }
    val billingCoordinator = remember {
        HydraBillingCoordinator(billingGateway, entitlementRepository)
    }
    val scope = rememberCoroutineScope()
    // Destination, query and sort use remember, not rememberSaveable, so a recreated composition
    // starts again on the library with an empty query and RECENT order.
    val destinationState = remember {
        mutableStateOf<AppDestination>(AppDestination.Library)
    }
    var destination by destinationState
    // Kept as MutableState holders rather than delegated values so refresh and the tool actions
    // can write the list and the flag directly.
    val tools = remember { mutableStateOf(emptyList<HydraToolSummary>()) }
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val sortState = remember { mutableStateOf(HydraToolSort.RECENT) }
    var sort by sortState
    // True after the last list load failed; the library screen shows an error line while it is
    // set.
    val feedback = remember { mutableStateOf(false) }
    val verifiedEntitlement by entitlementRepository.verifiedCurrentEntitlement
        .collectAsState()
    // The epoch value keys the billing effect below, so each new epoch restarts it.
    val billingResumeEpoch by HydraBillingRuntime.resumeEpoch.collectAsState()

    // Reloads the tool list for the current query and sort.
    fun refresh() {
        refresh(scope, library, queryState, sortState, tools, feedback)
    }

    // The first resume epoch initializes billing; later ones only refresh the entitlement.
    LaunchedEffect(billingGateway, billingResumeEpoch) {
        // The PLAY check comes first, so a PublisherVerificationGateway on the PLAY channel takes
        // that branch; a gateway matching neither branch gets no call at all.
        when {
            billingGateway.channel == StoreChannel.PLAY -> {
                if (billingResumeEpoch <= 1L) billingGateway.initialize()
                else entitlementRepository.refresh()
            }
            billingGateway is PublisherVerificationGateway -> {
                if (billingResumeEpoch <= 1L)
                    billingGateway.initialize()
                else entitlementRepository.refresh()
            }
        }
    }
    // This runs on first composition and so performs the initial load. Each query or sort change
    // reloads the list again in this effect's scope, which cancels the load for the previous ones.
    LaunchedEffect(query, sort) {
        refresh(this, library, queryState, sortState, tools, feedback)
    }
    // Disabled on the library, so the system handles Back there; the Library branch below only
    // makes the when exhaustive.
    BackHandler(enabled = destination !is AppDestination.Library) {
        when (destination) {
            AppDestination.Library -> Unit
            is AppDestination.Tool -> {
                destination = AppDestination.Library
                refresh()
            }
            AppDestination.Create -> {
                destination = AppDestination.Library
                refresh()
            }
            // Leaving Pro does not reload, since the Pro screens do not change the tools list.
            AppDestination.Pro -> destination = AppDestination.Library
        }
    }
    // current captures destination once so the Tool branch can smart-cast and read current.loaded;
    // the document host receives the first configured locale as a BCP 47 tag such as en-US.
    when (val current = destination) {
        // onPro is null when neither billing path applies, which hides the upgrade button. Each
        // row action runs in the composition scope, so it is cancelled only when HydraAppRoot
        // leaves composition, not when the destination changes.
        AppDestination.Library ->
            HydraToolLibraryScreen(
                tools = tools.value,
                query = query,
                sort = sort,
                feedback = feedback.value,
                onQuery = { query = it },
                onSort = { sort = it },
                onCreate = { destination = AppDestination.Create },
                onPro = if (
                    billingGateway.channel == StoreChannel.PLAY ||
                    billingGateway is PublisherVerificationGateway
                ) {
                    { destination = AppDestination.Pro }
                } else null,
                onOpen = { tool ->
                    scope.launch {
                        // openTool is handed the destination state holder itself, not its current
                        // value.
                        openTool(library, tool, destinationState, feedback)
                    }
                },
                onRename = { tool, title ->
                    scope.launch {
                        // renameTool, duplicateTool and deleteTool get the same scope and state
                        // holders that refresh takes, besides the tool and its new text.
                        renameTool(library, tool, title, scope, queryState, sortState, tools, feedback)
                    }
                },
                onDuplicate = { tool, prefix ->
                    scope.launch {
                        duplicateTool(library, tool, prefix, scope, queryState, sortState, tools, feedback)
                    }
                },
                onDelete = { tool ->
                    scope.launch {
                        deleteTool(library, tool, scope, queryState, sortState, tools, feedback)
                    }
                },
            )

        AppDestination.Create ->
            HydraCreationFlow(
                onClose = {
                    destination = AppDestination.Library
                    refresh()
                },
                entitlement = verifiedEntitlement,
                channel = StoreBillingGatewayFactory.channel,
                onRequestPro = { destination = AppDestination.Pro },
                onCreated = { result ->
                    scope.launch {
                        // createTool also receives destinationState, along with the holders that
                        // refresh uses.
                        createTool(library, result, scope, queryState, sortState, tools, feedback, destinationState)
                    }
                },
            )

        AppDestination.Pro -> {
            // The safe cast yields null for any other gateway, which selects the store purchase
            // screen.
            val publisher = billingGateway as? PublisherVerificationGateway

            // Both Pro screens receive effectiveState from the verified entitlement and close back
            // to the library without reloading.
            if (publisher != null) HydraSupernovaProScreen(
                  gateway = publisher, entitlement = verifiedEntitlement.effectiveState,
              ) { destination = AppDestination.Library }
            else HydraPlayProScreen(
                  gateway = billingGateway,
                  coordinator = billingCoordinator,
                  state = verifiedEntitlement.effectiveState,
              ) { destination = AppDestination.Library }
        }

        is AppDestination.Tool ->
            HydraDocumentHost(
                document = current.loaded.document,
                localeTag = LocalConfiguration.current.locales[0].toLanguageTag(),
            ) {
                // Closing a document reloads the list, just as Back does from a Tool destination.
                destination = AppDestination.Library
                refresh()
            }
    }
}

// Reloads the tool list for the current query and sort; a failure only raises the feedback flag,
// and a successful load clears it.
@Suppress("LongParameterList")
internal fun refresh(
    scope: CoroutineScope,
    library: RoomHydraToolLibrary,
    query: MutableState<String>,
    sort: MutableState<HydraToolSort>,
    tools: MutableState<List<HydraToolSummary>>,
    feedback: MutableState<Boolean>
) {
    scope.launch {
        // The query and sort are read when the coroutine runs, not when it is launched.
        // runCatching also catches CancellationException, so the onFailure check below keeps a
        // cancelled load (for example one replaced by a newer query) from raising the flag. A
        // failed load leaves the previous tools list in place.
        runCatching { library.list(query.value, sort.value) }
            .onSuccess { result ->
                when (result) {
                    is HydraToolLibraryResult.Success -> {
                        tools.value = result.value
                        feedback.value = false
                    }

                    is HydraToolLibraryResult.Failure -> feedback.value = true
                }
            }
            .onFailure { if (it !is CancellationException) feedback.value = true }
    }
}

/**
 * Stateless for the data it shows: every change goes out through the callbacks, and only the
 * rename and delete dialog selections are held here.
 */
@Composable
private fun HydraToolLibraryScreen(
    tools: List<HydraToolSummary>,
    query: String,
    sort: HydraToolSort,
    feedback: Boolean,
    onQuery: (String) -> Unit,
    onSort: (HydraToolSort) -> Unit,
    onCreate: () -> Unit,
    onPro: (() -> Unit)?,
    onOpen: (HydraToolSummary) -> Unit,
    onRename: (HydraToolSummary, String) -> Unit,
    onDuplicate: (HydraToolSummary, String) -> Unit,
    onDelete: (HydraToolSummary) -> Unit,
) {
    // A non-null value opens the rename dialog for that tool. Each ToolItem gets this state along
    // with renameText and deleting, so any row can open a dialog.
    val rename = remember { mutableStateOf<HydraToolSummary?>(null) }
    // Text of the rename field; the confirm action receives this holder together with the selected
    // tool.
    val renameText = remember { mutableStateOf("") }
    // A non-null value opens the delete confirmation for that tool.
    val deleting = remember { mutableStateOf<HydraToolSummary?>(null) }
    // Resolved during composition because stringResource is composable; the rows pass it to
    // onDuplicate as the prefix of the copy's title.
    val copyLabel = stringResource(R.string.library_copy_prefix)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics(properties = ToolLibraryTestTagSemantics)
            .testTag("hydra_tool_library")
    ) {
        // Decorative background, so it has no content description; Crop fills the screen and trims
        // the overflow.
        Image(
            painterResource(R.drawable.hydra_background_official),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // A scrim over the image at 0.72 alpha, letting about 28 percent of the picture show
        // through, so the white text stays readable.
        Box(
            Modifier
                .fillMaxSize()
                .background(HydraVisualTokens.background.copy(alpha = 0.72f))
        )
        // safeDrawing insets keep the header, search field and list clear of the system bars and
        // display cutouts.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 18.dp)
        ) {
            HydraAdaptiveHeader(
                { Text(stringResource(R.string.library_title), color = Color.White) },
                {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The upgrade button appears only when HydraAppRoot supplies onPro.
                        if (onPro != null) {
                            TextButton(onPro, Modifier.testTag("library_pro")) {
                                Text(stringResource(R.string.library_upgrade))
                            }
                        }

                        HydraPremiumButton(
                            onCreate,
                            Modifier.testTag("library_create"),
                        ) { Text(stringResource(R.string.library_create)) }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .testTag("library_header")
            )

            // Each keystroke calls onQuery; in HydraAppRoot that changes the query key and
            // restarts the reload effect.
            OutlinedTextField(
                query,
                onQuery,
                Modifier
                    .fillMaxWidth()
                    .testTag("library_search"),
                label = { Text(stringResource(R.string.library_search)) },
                singleLine = true
            )

            // Only RECENT and NAME have chips; with any other sort value neither chip shows as
            // selected.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = sort == HydraToolSort.RECENT,
                    onClick = { onSort(HydraToolSort.RECENT) },
                    label = { Text(stringResource(R.string.library_sort_recent)) },
                    modifier = Modifier.testTag("library_sort_recent")
                )
                FilterChip(
                    selected = sort == HydraToolSort.NAME,
                    onClick = { onSort(HydraToolSort.NAME) },
                    label = { Text(stringResource(R.string.library_sort_name)) },
                    modifier = Modifier.testTag("library_sort_name")
                )
            }

            // The error line sits above the list, so the last loaded tools remain visible below it
            // after a failed reload.
            if (feedback) Text(
                stringResource(R.string.library_error),
                Modifier.testTag("library_error"),
                color = MaterialTheme.colorScheme.error
            )

            // The empty panel shows whenever the last loaded list is empty, whatever the query;
            // its button uses the same onCreate as the header.
            if (tools.isEmpty()) HydraGlassPanel(Modifier
                .fillMaxWidth()
                .testTag("library_empty")
            ) {
                Text(
                    stringResource(R.string.library_empty_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    stringResource(R.string.library_empty_message),
                    color = HydraVisualTokens.textSecondary
                )

                HydraPremiumButton(
                    onCreate,
                    Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.library_empty_create)) }
            } else LazyColumn(
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys let rows keep their state when the sort order changes. LazyColumn throws on
                // duplicate keys, so ToolIdSelector must be unique across tools.
                items(tools.size, key = ItemKeySelector(ToolIdSelector, tools), contentType = ItemContentTypeSelector(NullContentTypeSelector, tools), itemContent = {
                    ToolItemContent(tools, onOpen, onDuplicate, copyLabel, rename, renameText, deleting)(this, it)
                })
            }
        }
        // Back, an outside tap or Cancel only clear the selection. Only Save calls onRename, with
        // the text as typed (the library trims it), before the dialog closes.
        rename.value?.let { selected ->
            AlertDialog(
                RenameDismissAction(rename),
                modifier = Modifier
                    .semantics(properties = TestTagsAsResourceIdSemantics)
                    .testTag("library_rename_dialog"),
                dismissButton = { TextButton(RenameDismissAction(rename), Modifier.testTag("library_rename_cancel")) { Text(stringResource(R.string.library_cancel)) } },
                confirmButton = { TextButton(RenameConfirmAction(onRename, selected, renameText, rename), Modifier.testTag("library_rename_confirm")) { Text(stringResource(R.string.library_save)) } },
                title = { Text(stringResource(R.string.library_rename_title)) },
                text = { OutlinedTextField(renameText.value, RenameValueSetter(renameText), Modifier.testTag("library_rename_input"), label = { Text(stringResource(R.string.library_rename_label)) }) }
            )
        }
        // Shown while a tool is marked for deletion; the dismiss request and Cancel share one
        // action, and only the confirm button is handed onDelete and the selected tool.
        deleting.value?.let { selected ->
            AlertDialog(
                CancelDeleteAction(deleting),
                modifier = Modifier
                    .semantics(properties = TestTagsAsResourceIdSetter)
                    .testTag("library_delete_dialog"),
                dismissButton = { TextButton(CancelDeleteAction(deleting), Modifier.testTag("library_delete_cancel")) { Text(stringResource(R.string.library_cancel)) } },
                confirmButton = { TextButton(ConfirmDeleteToolAction(onDelete, selected, deleting), Modifier.testTag("library_delete_confirm")) { Text(stringResource(R.string.library_delete)) } },
                title = { Text(stringResource(R.string.library_delete_title)) },
                text = { Text(stringResource(R.string.library_delete_message)) }
            )
        }
    }
}

/**
 * Lets the user link an email address for publisher verification: the gateway's verification and
 * linkedEmail flows drive the status text, the spinner and the buttons. Submitting and unlinking
 * run in this screen's coroutine scope. A local empty-field flag takes precedence over every
 * verification message.
 */
@Composable
fun HydraSupernovaProScreen(
    gateway: PublisherVerificationGateway,
    entitlement: EntitlementState,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val verification = gateway.verification.collectAsState()
    val linkedEmail = gateway.linkedEmail.collectAsState()
    // rememberSaveable keeps the typed address and the warning flag when the activity is
    // recreated.
    val email = rememberSaveable(init = SupernovaEmailStateFactory)
    val emptyFieldWarning = rememberSaveable(init = EmptyFieldWarningStateFactory)
    // Prefill the field with the linked address while it is still empty.
    LaunchedEffect(linkedEmail.value) {
        // Keyed on the linked address, so the prefill runs again whenever the gateway publishes a
        // new one, without overwriting typed text.
        if (emailOf(email).isBlank()) linkedEmailOf(linkedEmail)?.let { setEmail(email, it) }
    }
    Box(Modifier.fillMaxSize().testTag("pro_screen"), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.hydra_background_official),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A denser scrim than the library's, 0.78 alpha.
        Box(Modifier.fillMaxSize().background(HydraVisualTokens.background.copy(alpha = 0.78f)))
        // Scrollable because the text, field, buttons and messages can be taller than the screen,
        // for example with the keyboard open.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TextButton(onClick = onClose, Modifier.testTag("pro_close")) { Text(stringResource(R.string.action_back)) }
            Text(stringResource(R.string.pro_title), color = Color.White, style = MaterialTheme.typography.headlineMedium)
            // The active text with the address needs both a PRO_ACTIVE entitlement and a linked
            // address; either one alone gives the general body text.
            Text(
                if (entitlement == EntitlementState.PRO_ACTIVE && linkedEmailOf(linkedEmail) != null) {
                    stringResource(R.string.supernova_active, linkedEmailOf(linkedEmail).orEmpty())
                } else {
                    stringResource(R.string.supernova_body)
                },
                color = HydraVisualTokens.textSecondary,
            )
            // Editing clears the empty-field warning, so it only shows right after a blank submit.
            OutlinedTextField(
                value = emailOf(email),
                onValueChange = {
                    setEmail(email, it)
                    setEmptyFieldWarning(emptyFieldWarning, false)
                },
                modifier = Modifier.fillMaxWidth().testTag("supernova_email"),
                label = { Text(stringResource(R.string.supernova_email_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // isBlank treats whitespace as empty: "   " raises the warning and nothing is
            // submitted.
            HydraPremiumButton({
                val currentEmail = emailOf(email)
                if (currentEmail.isBlank()) {
                    setEmptyFieldWarning(emptyFieldWarning, true)
                } else {
                    setEmptyFieldWarning(emptyFieldWarning, false)
                    scope.launch { submitSupernovaEmail(gateway, email) }
                }
            }, modifier = Modifier.fillMaxWidth().testTag("supernova_verify"), enabled = verificationStateOf(verification) != PublisherVerificationState.CHECKING) {
                Text(
                    if (linkedEmailOf(linkedEmail) == null) {
                        stringResource(R.string.supernova_verify_button)
                    } else {
                        stringResource(R.string.supernova_recheck_button)
                    },
                )
            }
            // While CHECKING, the verify button is disabled, which prevents overlapping
            // submissions.
            if (verificationStateOf(verification) == PublisherVerificationState.CHECKING) {
                CircularProgressIndicator(Modifier.testTag("pro_loading"))
            }
            // The first matching case wins: after a blank submit the warning replaces even an
            // ACTIVE message, and any state not listed, including CHECKING's neighbours not named
            // here, falls to the not-linked text.
            val message = when {
                emptyFieldWarningOf(emptyFieldWarning) -> stringResource(R.string.supernova_email_empty)
                verificationStateOf(verification) == PublisherVerificationState.CHECKING -> stringResource(R.string.supernova_checking)
                verificationStateOf(verification) == PublisherVerificationState.ACTIVE -> stringResource(R.string.supernova_active, linkedEmailOf(linkedEmail).orEmpty())
                verificationStateOf(verification) == PublisherVerificationState.INACTIVE -> stringResource(R.string.supernova_inactive)
                verificationStateOf(verification) == PublisherVerificationState.INVALID_EMAIL -> stringResource(R.string.supernova_email_invalid)
                verificationStateOf(verification) == PublisherVerificationState.OFFLINE -> stringResource(R.string.supernova_offline)
                verificationStateOf(verification) == PublisherVerificationState.ERROR -> stringResource(R.string.supernova_error)
                verificationStateOf(verification) == PublisherVerificationState.UNLINKED -> stringResource(R.string.supernova_unlinked)
                else -> stringResource(R.string.supernova_not_linked)
            }
            // CHECKING, ACTIVE, UNLINKED and every unlisted state show white text; only the
            // warning and the four failure states use the error color.
            val isError = emptyFieldWarningOf(emptyFieldWarning) ||
                verificationStateOf(verification) == PublisherVerificationState.INACTIVE ||
                verificationStateOf(verification) == PublisherVerificationState.INVALID_EMAIL ||
                verificationStateOf(verification) == PublisherVerificationState.OFFLINE ||
                verificationStateOf(verification) == PublisherVerificationState.ERROR
            Text(
                message,
                modifier = Modifier.testTag("supernova_feedback"),
                color = if (isError) MaterialTheme.colorScheme.error else Color.White,
            )
            // Unlinking is offered only while the gateway reports a linked address.
            if (linkedEmailOf(linkedEmail) != null) TextButton(onClick = { scope.launch { unlinkSupernovaEmail(gateway, email) } }, Modifier.testTag("supernova_unlink")) {
                Text(stringResource(R.string.supernova_unlink_button))
            }
            Text(stringResource(R.string.supernova_where_to_buy), color = Color(0xFF9FC4D8), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Reads the current text of an email state holder.
 */
internal fun emailOf(state: MutableState<String>): String {
    return state.value
}

/**
 * Thin accessors around the warning holder, used by the screen's click and change callbacks.
 */
private fun emptyFieldWarningOf(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEmptyFieldWarning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Pro purchase screen: background, title and status texts, loading and unavailable states,
// one panel per store product, the restore button and the purchase/restore result message.
@Composable
private fun HydraPlayProScreen(
    gateway: StoreBillingGateway,
    coordinator: HydraBillingCoordinator,
    state: EntitlementState,
    onClose: () -> Unit,
) {
    // Products, loading and unavailable are local state that reloadProducts fills; purchase and
    // restore progress come from the shared coordinator.
    val scope = rememberCoroutineScope()
    val products = remember { mutableStateOf(emptyList<StoreProduct>()) }
    // Starts true so the spinner shows before the first product load reports back.
    val loading = remember { mutableStateOf(true) }
    val unavailable = remember { mutableStateOf(false) }
    val purchaseState = coordinator.purchaseState.collectAsState()
    val restoreState = coordinator.restoreState.collectAsState()
    // reloadProducts takes the remembered scope rather than the effect's, because the Retry click,
    // which cannot suspend, calls it as well.
    LaunchedEffect(gateway) {
        reloadProducts(scope, gateway, loading, products, unavailable)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("pro_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.hydra_background_official),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(HydraVisualTokens.background.copy(alpha = 0.78f)),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TextButton(
                onClick = onClose,
                modifier = Modifier.testTag("pro_close"),
            ) {
                Text(text = stringResource(R.string.pro_close), color = Color.White)
            }
            Text(
                text = stringResource(R.string.pro_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = when (state) {
                    // Any state other than PRO_ACTIVE shows the purchase description.
                    EntitlementState.PRO_ACTIVE -> stringResource(R.string.pro_active)
                    else -> stringResource(R.string.pro_description)
                },
                color = HydraVisualTokens.textSecondary,
            )
            if (isLoading(loading)) {
                CircularProgressIndicator(modifier = Modifier.testTag("pro_loading"))
            }
            // Retry runs the same reload as the initial effect.
            if (isUnavailable(unavailable)) {
                Text(
                    text = stringResource(R.string.pro_store_unavailable),
                    modifier = Modifier.testTag("pro_unavailable"),
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(
                    onClick = {
                        reloadProducts(scope, gateway, loading, products, unavailable)
                    },
                ) { Text(text = "Retry", color = Color.White) }
            }
            // The base plan id makes each panel's and button's test tag distinct per plan.
            productsOf(products).forEach { product ->
                HydraGlassPanel(modifier = Modifier.fillMaxWidth().testTag("pro_product_${product.basePlanId}")) {
                    Text(
                        text = if (product.period == ProductPeriod.MONTHLY) {
                            stringResource(R.string.pro_monthly)
                        } else {
                            stringResource(R.string.pro_yearly)
                        },
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = product.localizedPrice,
                        color = HydraVisualTokens.cyanStrong,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The same flow state is shared by all products, so every buy button is
                    // disabled while any purchase is loading.
                    val purchaseEnabled = purchaseFlowStateOf(purchaseState) != PurchaseFlowState.LOADING
                    HydraPremiumButton(
                        onClick = PurchaseLauncher(scope, coordinator, product),
                        modifier = Modifier.fillMaxWidth().testTag("pro_buy_${product.basePlanId}"),
                        enabled = purchaseEnabled,
                    ) { Text(text = stringResource(R.string.pro_buy)) }
                }
            }
            // Restore is disabled only while a restore is loading; a purchase in progress does not
            // block it.
            val restoreEnabled = restoreStateOf(restoreState) != RestoreState.LOADING
            TextButton(
                onClick = { scope.launch { restorePurchases(coordinator) } },
                modifier = Modifier.testTag("pro_restore"),
                enabled = restoreEnabled,
            ) {
                Text(
                    text = stringResource(R.string.pro_restore),
                    color = Color.White,
                )
            }
            when {
                // Only one message appears, the first that matches: purchase PENDING or CANCELLED
                // beats a restore error, e.g. CANCELLED with a restore ERROR shows the cancelled
                // text. NOT_FOUND shows only when no purchase message applies, and other states
                // show nothing.
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.PENDING -> {
                    Text(
                        text = stringResource(R.string.pro_pending),
                        color = Color.White,
                    )
                }
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.CANCELLED -> {
                    Text(
                        text = stringResource(R.string.pro_cancelled),
                        color = Color.White,
                    )
                }
                purchaseFlowStateOf(purchaseState) == PurchaseFlowState.ERROR ||
                    restoreStateOf(restoreState) == RestoreState.ERROR -> {
                    Text(
                        text = stringResource(R.string.pro_error),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                restoreStateOf(restoreState) == RestoreState.NOT_FOUND -> {
                    Text(
                        text = stringResource(R.string.pro_not_found),
                        color = Color.White,
                    )
                }
            }
        }
    }
}
