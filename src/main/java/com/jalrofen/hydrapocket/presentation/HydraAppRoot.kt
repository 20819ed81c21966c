package com.jalrofen.hydrapocket.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibraryFactory
import com.jalrofen.hydrapocket.core.monetization.HydraBillingCoordinator
import com.jalrofen.hydrapocket.core.monetization.HydraBillingRuntime
import com.jalrofen.hydrapocket.core.monetization.HydraEntitlementRepository
import com.jalrofen.hydrapocket.core.monetization.PublisherVerificationGateway
import com.jalrofen.hydrapocket.core.monetization.StoreBillingGatewayFactory
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import kotlinx.coroutines.launch

@Composable
internal fun HydraAppRoot() {
    // The application context keeps the library from holding onto an activity that is recreated.
    val context = LocalContext.current.applicationContext
    val library = remember(context) { RoomHydraToolLibraryFactory.create(context) }
    // The library is closed only when this root leaves composition, not when the user moves
    // between destinations.
    DisposableEffect(library) { onDispose { library.close() } }
    val billingGateway = remember { StoreBillingGatewayFactory.create() }
    val entitlementRepository = remember { HydraEntitlementRepository(billingGateway) }
    DisposableEffect(entitlementRepository) {
        onDispose { entitlementRepository.close() }
    }
    val billingCoordinator = remember {
        HydraBillingCoordinator(billingGateway, entitlementRepository)
    }
    val scope = rememberCoroutineScope()
    var destination by remember {
        mutableStateOf<AppDestination>(AppDestination.Library)
    }
    var tools by remember { mutableStateOf(emptyList<HydraToolSummary>()) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(HydraToolSort.RECENT) }
    var failure by remember { mutableStateOf(false) }
    val verifiedEntitlement by entitlementRepository.verifiedCurrentEntitlement
        .collectAsState()
    val billingResumeEpoch by HydraBillingRuntime.resumeEpoch.collectAsState()

    // Reloads the tool list for the current query and sort.
    fun refresh() {
        // The caller does not wait for this reload. After a save, navigation can happen before the
        // new list arrives.
        scope.launch {
            runCatching { library.list(query, sort) }
                .onSuccess { tools = it }
                .onFailure { failure = true }
        }
    }

    // The first resume epoch initializes billing; later ones only refresh the entitlement.
    LaunchedEffect(billingGateway, billingResumeEpoch) {
        // This has no else branch, so a gateway that is neither on the Play channel nor a
        // PublisherVerificationGateway gets no billing work here.
        when {
            billingGateway.channel == StoreChannel.PLAY -> {
                // Epochs 0 and 1 both initialize the gateway, and every later epoch only refreshes
                // the entitlement. A new epoch cancels any run still in progress.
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
    // reloads the list again.
    LaunchedEffect(query, sort) {
        refresh()
    }
    // This is disabled on Library, so system back there falls through to the default handling.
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
            // Leaving Pro skips the reload because no library data changed there.
            AppDestination.Pro -> destination = AppDestination.Library
        }
    }
    when (val current = destination) {
        AppDestination.Library ->
            HydraToolLibraryScreen(
                tools = tools,
                query = query,
                sort = sort,
                failure = failure,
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
                        val loaded = library.open(tool)
                        // If open returns null, the screen stays on Library with the failure flag
                        // set.
                        if (loaded != null) destination = AppDestination.Tool(loaded)
                        else failure = true
                    }
                },
                onRename = { tool, title ->
                    scope.launch {
                        library.rename(tool, title)
                        refresh()
                    }
                },
                onDuplicate = { tool, prefix ->
                    scope.launch {
                        library.duplicate(tool, prefix)
                        refresh()
                    }
                },
                onDelete = { tool ->
                    scope.launch {
                        library.delete(tool)
                        refresh()
                    }
                },
            )

        AppDestination.Create ->
            HydraCreationFlow(
                onBack = {
                    destination = AppDestination.Library
                    refresh()
                },
                entitlement = verifiedEntitlement,
                channel = StoreBillingGatewayFactory.channel,
                onPro = { destination = AppDestination.Pro },
                onCreated = { result ->
                    scope.launch {
                        library.save(result)
                        refresh()
                        destination = AppDestination.Library
                    }
                },
            )

        AppDestination.Pro -> {
            // A publisher gateway gets its own Pro screen, and any other gateway gets the Play
            // screen with the coordinator.
            val publisher = billingGateway as? PublisherVerificationGateway

            if (publisher != null) HydraSupernovaProScreen(
                  gateway = publisher, entitlement = verifiedEntitlement.effectiveState,
              ) { destination = AppDestination.Library }
            else HydraPlayProScreen(
                  gateway = billingGateway,
                  coordinator = billingCoordinator,
                  entitlement = verifiedEntitlement.effectiveState,
              ) { destination = AppDestination.Library }
        }

        is AppDestination.Tool ->
            HydraDocumentHost(
                document = current.loaded.document,
                locale = LocalConfiguration.current.locales[0].toLanguageTag(),
            ) {
                // Returning from a tool reloads the list so that changes made in the document show
                // up.
                destination = AppDestination.Library
                refresh()
            }
    }
}
