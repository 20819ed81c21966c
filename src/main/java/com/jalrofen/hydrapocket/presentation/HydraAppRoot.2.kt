package com.jalrofen.hydrapocket.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
@Composable
fun HydraAppRoot(
    library: RoomHydraToolLibrary,
    artwork: SandboxHydraArtwork,
    paths: ToolAbsolutePathProvider,
    generator: HydraIconGenerator,
    editor: PictogramEditorLauncher,
) {
    // Coroutines launched here are cancelled when HydraAppRoot leaves composition.
    val scope = rememberCoroutineScope()
    // Plain `remember` means the destination resets to Home when the composition is recreated.
    var destination by remember { mutableStateOf(AppDestination.Home) }
    var tools by remember { mutableStateOf<List<HydraToolSummary>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(HydraToolSort.Recent) }
    var feedback by remember { mutableStateOf(false) }

    // Reloads the tool list for the current query and sort; a failure only raises the feedback flag.
    fun refresh() {
        scope.launch {
            // On failure the previous `tools` list stays on screen; only the feedback flag
            // changes.
            when (val result = library.list(query, sort)) {
                is HydraToolLibraryResult.Success -> {
                    tools = result.value
                    feedback = false
                }

                is HydraToolLibraryResult.Failure -> feedback = true
            }
        }
    }

    // The effect reruns whenever query or sort changes, but `refresh` launches into the remembered
    // scope, so leaving this effect does not cancel a load already running.
    LaunchedEffect(query, sort) { refresh() }

    when (destination) {
        // A blank mini-app path is ignored, so the screen stays on Home.
        AppDestination.Home -> HydraHomeScreen(
            tools = tools,
            artwork = artwork,
            query = query,
            onQueryChange = { query = it },
            sort = sort,
            onSortChange = { sort = it },
            onNewTool = { destination = AppDestination.Creator },
            onOpenMiniApp = { path -> if (path.isNotBlank()) destination = AppDestination.MiniApp(path) },
            onBackgroundClick = { refresh() },
        )

        // Icon generation is built locally from the rule generator and always returns `Success`.
        AppDestination.Creator -> HydraIconCreatorScreen(
            onBack = { destination = AppDestination.Home },
            onOpenEditor = { editor.openEditor() },
            onGenerateRule = { name, note ->
                val icleon = generator.generate(name, note)
                val tips =
                    "Improve ${icleon.primaryNoun} contour, background separation and small-size legibility."
                val generation = StudioIconGeneration(
                    icleon.prompt,
                    icleon.style,
                    icleon.imageAssetPath,
                    tips,
                    "Rule-based 3D icon preview: ${icleon.primaryNoun}",
                    listOf("rule-based local preview", "server model disabled"),
                )
                StudioResult.Success(generation)
            },
            onSafetyFeedback = {},
        )

        AppDestination.Community -> HydraCommunityScreen(
            onBack = { destination = AppDestination.Home },
            onCreator = { destination = AppDestination.Creator },
            onReport = {},
        )

        AppDestination.Ai -> HydraAiStudioScreen(
            onBack = { destination = AppDestination.Home },
            aiErrorMessage = stringResource(R.string.feed_error_offline),
        )

        is AppDestination.MiniApp -> {
            // The cast is needed because `destination` is a delegated state property, which Kotlin
            // cannot smart-cast after the `is` check.
            val target = (destination as AppDestination.MiniApp)
            HydraSandboxModule(
                entryPath = target.entryPath,
                absoluteEntrypointProvider = paths,
                onBack = { destination = AppDestination.Home },
            )
        }
    }
}
