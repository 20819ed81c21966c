/*
 * Plays the creation flow through the running app's UI under Robolectric on a fixed phone-sized
 * screen. The app helper launches MainActivity the way the launcher does. The matcher helpers
 * scroll a node into view, click it and wait for the UI to settle before the next step. The user
 * is free throughout, so blueprint tags carry a _locked suffix for every id outside the two free
 * ones; the one exception is the test that swaps in a paid entitlement.
 */
package com.jalrofen.hydrapocket.presentation

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibraryFactory
import com.jalrofen.hydrapocket.core.monetization.EntitlementAuthority
import com.jalrofen.hydrapocket.core.monetization.EntitlementSnapshot
import com.jalrofen.hydrapocket.core.monetization.EntitlementState
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import com.jalrofen.hydrapocket.core.monetization.VerifiedCurrentEntitlement
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The creation jobs, played from the library's Create button in the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HydraCreationFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The blueprint ids a free user can open, the same pair the free-tier policy test expects.
     */
    private val free = setOf("simple_task_list", "expense_tracker")

    private fun app(body: (ActivityScenario<MainActivity>) -> Unit) {
        AndroidKeyStoreStub.install()
        // The app's own launch intent, so the activity starts as it would from the launcher.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use(body)
    }

    private fun str(id: Int) = hasText(context.getString(id))
    private fun tag(value: String) = hasTestTag(value)
    /**
     * For example, inventory becomes creation_blueprint_inventory_locked, while expense_tracker
     * keeps no suffix.
     */
    private fun blueprint(id: String) = tag("creation_blueprint_$id${if (id in free) "" else "_locked"}")

    /** Scrolls the screen's list to the node and returns it. */
    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Only the first scrollable container is scrolled. With none on screen, the node must
        // already be composed for assertExists to pass.
        if (lists.fetchSemanticsNodes().isNotEmpty()) lists[0].performScrollToNode(matcher)
        return compose.onNode(matcher).assertExists()
    }

    private fun click(matcher: SemanticsMatcher) {
        show(matcher).performClick()
        // Waits for recomposition so the next lookup sees the screen the click led to.
        compose.waitForIdle()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(60_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun openTemplate(id: String) {
        click(str(R.string.library_empty_create))
        click(str(R.string.creation_mode_template))
        click(blueprint(id))
    }

    /**
     * The remove buttons inside one module's card, picked by their position among them.
     */
    private fun removeFieldButton(module: String, index: Int) = compose.onAllNodes(
        str(R.string.creation_remove_field) and hasAnyAncestor(tag("creation_module_$module")),
    )[index]

    /**
     * The module card's toggle; onNode fails if the card holds more than one toggleable node.
     */
    private fun moduleSwitch(module: String) = compose.onNode(isToggleable() and hasAnyAncestor(tag("creation_module_$module")))

    @Test
    fun templateModeListsEveryBlueprintAndSendsLockedOnesToPro() = app { scenario ->
        click(str(R.string.library_empty_create))
        click(str(R.string.creation_mode_template))
        // Every registry blueprint is reachable in template mode, locked or not.
        HydraBlueprintRegistry.blueprints.forEach { show(blueprint(it.id)) }
        // inventory is outside the free set, so its card leads to the Pro screen instead of the
        // editor.
        click(blueprint("inventory"))
        compose.onNode(tag("pro_screen")).assertExists()

        // Back leaves the Pro screen before a free template is opened.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openTemplate("simple_task_list")
        compose.onNode(tag("creation_tool_name")).assertTextContains("Task list")
    }

    @Test
    fun exampleModeListsTheThreeFixedExamples() = app {
        click(str(R.string.library_empty_create))
        click(str(R.string.creation_mode_example))
        // Counts nodes whose test tag starts with the blueprint card prefix, locked or not.
        compose.onAllNodes(SemanticsMatcher("a blueprint card") { node ->
            node.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("creation_blueprint_") == true
        }).assertCountEquals(3)
        listOf("simple_task_list", "expense_tracker", "inventory").forEach { show(blueprint(it)) }
        click(blueprint("expense_tracker"))
        compose.onNode(tag("creation_tool_name")).assertTextContains("Expense tracker")
    }

    @Test
    fun wordsModeIsLockedForAFreeUserAndOpensPro() = app {
        click(str(R.string.library_empty_create))
        // Searched in the unmerged tree so that a badge nested inside the mode card can be matched
        // by its own tag.
        compose.onNode(tag("pro_badge") and hasAnyAncestor(tag("creation_mode_words")), useUnmergedTree = true).assertExists()
        click(tag("creation_mode_words"))
        compose.onNode(tag("pro_screen")).assertExists()
    }

    @Test
    fun wordsModeWithProSuggestsBlueprintsFromTheGoal() = app { scenario ->
        val paid = VerifiedCurrentEntitlement(
            EntitlementState.PRO_ACTIVE,
            EntitlementSnapshot(EntitlementState.PRO_ACTIVE, StoreChannel.DIRECT, EntitlementAuthority.VERIFIED_PUBLISHER, isCurrent = true, verifiedAtEpochMs = 1L),
        )
        var proRequests = 0
        // Replaces the launched content with the flow itself. It gets a paid entitlement and a
        // callback that counts Pro requests.
        scenario.onActivity { it.setContent { HydraCreationFlow({}, paid, StoreChannel.DIRECT, { proRequests++ }, {}) } }
        click(tag("creation_mode_words"))
        click(str(R.string.creation_suggest))
        // Suggesting with no goal text yields the empty-goal error.
        show(str(R.string.creation_error_empty))

        compose.onNode(hasSetTextAction()).performTextReplacement("customer work expenses")
        click(str(R.string.creation_suggest))
        compose.onAllNodes(str(R.string.creation_error_empty)).assertCountEquals(0)
        // With a paid entitlement nothing is locked, so the tags carry no suffix.
        listOf("self_employed", "customer_job_tracker", "expense_tracker").forEach { show(tag("creation_blueprint_$it")) }
        click(tag("creation_blueprint_self_employed"))
        compose.onNode(tag("creation_tool_name")).assertTextContains("Self-employed workspace")
        // No step in this paid run asked for the Pro screen.
        assertEquals(0, proRequests)
    }

    @Test
    fun draftEditorRenamesTogglesRemovesAndShowsRefusals() = app {
        openTemplate("simple_task_list")
        compose.onNode(tag("creation_tool_name")).performTextReplacement("Chores")
        moduleSwitch("CHECKLISTS").performClick()
        moduleSwitch("CHECKLISTS").assertIsOn()
        // Index 2 is Due date, since the untouched template reviews as Title · Status · Due date.
        // Removing it first keeps index 0 pointing at Title.
        removeFieldButton("TASKS", 2).performClick()
        removeFieldButton("TASKS", 0).performClick()
        // Removing Title is refused with the generic error, which is why the review still lists
        // Title · Status.
        show(str(R.string.creation_error_generic))

        click(tag("creation_review"))
        // The review shows the new name, the reduced Tasks module and the Checklists module that
        // was switched on.
        listOf("Chores", "Tasks", "Title · Status", "Checklists", "Item · Status").forEach { show(hasText(it)) }
    }

    @Test
    fun reviewAndCreateSavesTheToolOpensItAndTheLibraryListsIt() = app { scenario ->
        openTemplate("simple_task_list")
        click(tag("creation_review"))
        listOf("Task list", "Tasks", "Title · Status · Due date").forEach { show(hasText(it)) }
        click(tag("creation_confirm"))
        // The open tool's host appears only after the create finishes, hence the long wait.
        waitFor(tag("hydra_document_host"))

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("Task list") and hasAnyAncestor(tag("hydra_tool_library")))
        // A separate library handle reads what the UI saved and is then closed.
        val library = RoomHydraToolLibraryFactory.create(context)
        val saved = runBlocking { library.list() } as HydraToolLibraryResult.Success
        library.close()
        // Exactly one tool, titled from the blueprint and recording simple_task_list as its
        // origin.
        assertEquals(listOf("Task list" to "simple_task_list"), saved.value.map { it.title to it.blueprintOrigin })
    }
}
