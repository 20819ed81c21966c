/*
 * Drives the library screen end to end under Robolectric. Each test first writes Task list tools
 * straight through the Room-backed library, then launches MainActivity from the package's launch
 * intent and waits for the library list before acting. The helpers wrap Compose test calls: a
 * click first waits for exactly one node with the tag, and the text checks poll the semantics tree
 * up to a shared 60-second limit. Row order is read from each title node's top edge, so the sort
 * checks depend on the layout having settled. The saves and the launched app meet only through the
 * app's stores and the in-memory keystore stub, which must be installed before any save.
 */
package com.jalrofen.hydrapocket.presentation

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryFailure
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.HydraToolSummary
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibraryFactory
import com.jalrofen.hydrapocket.core.storage.RoomHydraLocalStoreFactory
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The jobs of the library screen, played in the running app: tools are saved through the library
 * as the app builds it (Room, AES-GCM under the keystore stand-in), then MainActivity is launched
 * as the launcher does.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough for two rows. The width stays at Robolectric's 320dp: a wider one makes a dialog with
// a text field never idle (robolectric/robolectric#8460).
@Config(qualifiers = "h891dp")
class HydraToolLibraryScreenTest {
    /**
     * An empty compose rule owns no activity; it attaches to whatever ActivityScenario launches,
     * so node queries only work inside inLibrary.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Saves made with this context are what the launched activity later lists, and the tests below
     * rely on that.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Saves Task list tools with these titles (and descriptions), oldest first. */
    private fun save(vararg tools: Pair<String, String?>): List<HydraToolSummary> {
        // The library encrypts under a keystore key, so the stub must be in place before the first
        // save; install returns at once when it is already there.
        AndroidKeyStoreStub.install()
        val engine = HydraCreationEngine()
        // One validated document is built from the simple_task_list blueprint and saved once for
        // each title; a refused draft or creation fails the cast and ends the test.
        val document = (engine.create((engine.startDraft("simple_task_list") as DraftResult.Ready).draft) as HydraCreationResult.Success).document
        val library = RoomHydraToolLibraryFactory.create(context)
        return tools.map { (title, description) ->
            Thread.sleep(5) // distinct modified times for the RECENT order
            // create suspends, so runBlocking waits for each save to finish before the next pause
            // and save.
            val saved = runBlocking { library.create(document, title, description, "simple_task_list") }
            (saved as HydraToolLibraryResult.Success).value.summary
        }.also { library.close() }
    }

    /**
     * Runs body with MainActivity started as the launcher would start it; `use` closes the
     * scenario even when body throws.
     */
    private fun inLibrary(body: (ActivityScenario<MainActivity>) -> Unit) {
        // `!!` fails the test at once if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            // body starts only once the library root is shown, so its first queries find the list.
            compose.waitUntilExactlyOneExists(hasTestTag("hydra_tool_library"), TIMEOUT)
            body(it)
        }
    }

    /**
     * The unmerged tree reaches tags on children that a merged parent, such as a clickable row,
     * would otherwise hide.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)
    /**
     * Waiting for exactly one match means a tag that appears twice, or not at all within TIMEOUT,
     * fails here rather than at the click.
     */
    private fun click(tag: String) {
        compose.waitUntilExactlyOneExists(hasTestTag(tag), TIMEOUT)
        runCatching { tag(tag).performScrollTo() } // rows scroll; dialog buttons can't
        tag(tag).performClick()
    }
    private fun string(id: Int) = context.getString(id)
    /**
     * shown passes only when exactly one node holds the text; gone waits until no node does.
     */
    private fun shown(text: String) = compose.waitUntilExactlyOneExists(hasText(text), TIMEOUT)
    private fun gone(text: String) = compose.waitUntilDoesNotExist(hasText(text), TIMEOUT)
    /** Fails if the text leaves the screen within two seconds. */
    private fun stays(text: String) = assertTrue(
        runCatching { compose.waitUntil(2_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() } }.isFailure,
    )
    /**
     * Top edge in root coordinates: a smaller value is drawn higher.
     */
    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().boundsInRoot.top

    /** The titles in the order the list draws them, top to bottom. */
    private fun order(vararg titles: String): List<String> {
        // Bounds are read only after the UI is idle, so rows are not caught at their old
        // positions.
        compose.waitForIdle()
        // Sorting the given titles by top edge yields the drawn order; e.g. Beta at top 40 and
        // Alpha at top 120 gives [Beta, Alpha]. Each title must be on exactly one node.
        return titles.sortedBy { compose.onNodeWithText(it).top() }
    }

    @Test
    fun sortChipsListNewestFirstOrByName() {
        // Beta is saved about 5 ms after Alpha, so the default newest-first order puts Beta on
        // top.
        save("Alpha" to null, "Beta" to null)
        inLibrary {
            shown("Alpha")
            assertEquals(listOf("Beta", "Alpha"), order("Alpha", "Beta"))
            click("library_sort_name")
            // The order is re-read on every poll, because the list re-sorts after the chip tap
            // rather than at the instant of the click.
            compose.waitUntil(TIMEOUT) { order("Alpha", "Beta") == listOf("Alpha", "Beta") }
            click("library_sort_recent")
            compose.waitUntil(TIMEOUT) { order("Alpha", "Beta") == listOf("Beta", "Alpha") }
        }
    }

    @Test
    fun searchMatchesTitleOrDescription() {
        save("Chores" to "weekly cleaning", "Groceries" to "shopping list")
        inLibrary {
            shown("Groceries")
            // The query CHOR is upper case yet must still find Chores, so matching ignores case.
            tag("library_search").performTextInput("CHOR")
            gone("Groceries")
            shown("Chores")
            // The replacement swaps the whole query; shopping occurs only in the description of
            // Groceries, not in either title.
            tag("library_search").performTextReplacement("shopping")
            gone("Chores")
            shown("Groceries")
        }
    }

    @Test
    fun openShowsTheDocumentAndBackReturnsToTheList() {
        val (tool) = save("Chores" to null)
        inLibrary { scenario ->
            click("library_open_${tool.toolId}")
            // The document host appearing shows that the tool was opened by its toolId.
            compose.waitUntilExactlyOneExists(hasTestTag("hydra_document_host"), TIMEOUT)
            // Back goes through the activity's dispatcher, the way a system back press reaches it.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntilExactlyOneExists(hasTestTag("library_open_${tool.toolId}"), TIMEOUT)
            compose.onNodeWithTag("hydra_document_host").assertDoesNotExist()
        }
    }

    @Test
    fun renameSavesTheNewTitleAndRefusesABlankOne() {
        val (tool) = save("Chores" to null)
        inLibrary {
            click("library_rename_${tool.toolId}")
            // Replacement overwrites whatever the input holds before the dialog is confirmed.
            tag("library_rename_input").performTextReplacement("Housework")
            click("library_rename_confirm")
            shown("Housework")
            gone("Chores")
            click("library_rename_${tool.toolId}")
            // Three spaces count as blank: the dialog still closes on confirm, but the title must
            // not change.
            tag("library_rename_input").performTextReplacement("   ")
            click("library_rename_confirm")
            compose.waitUntilDoesNotExist(hasTestTag("library_rename_dialog"), TIMEOUT)
            // stays spends two seconds watching for Housework to disappear, which also catches a
            // blank rename that lands late.
            stays("Housework")
        }
    }

    @Test
    fun duplicateAddsACopyWithThePrefix() {
        val (tool) = save("Chores" to null)
        inLibrary {
            click("library_duplicate_${tool.toolId}")
            // The copy's title is the localized prefix, a space and the original title; both rows
            // must then exist, each exactly once.
            shown("${string(R.string.library_copy_prefix)} Chores")
            shown("Chores")
        }
    }

    @Test
    fun deleteAfterConfirmationRemovesTheToolAndItsRecords() {
        val (tool) = save("Chores" to null)
        // A record is written straight into the record store under the tool's documentId, so the
        // test can check that deleting the tool also removes its records.
        val store = RoomHydraLocalStoreFactory.create(context)
        runBlocking { store.create(HydraRecord("milk", tool.documentId, "tasks", mapOf("title" to HydraRecordValue.Text("Buy milk")))) }
        store.close()
        inLibrary {
            click("library_delete_${tool.toolId}")
            // Cancel is tried first: the dialog must close and the tool must stay listed.
            click("library_delete_cancel")
            compose.waitUntilDoesNotExist(hasTestTag("library_delete_dialog"), TIMEOUT)
            shown("Chores")
            click("library_delete_${tool.toolId}")
            // The second attempt must show the confirmation message before the delete is
            // confirmed.
            compose.onNodeWithText(string(R.string.library_delete_message)).assertIsDisplayed()
            click("library_delete_confirm")
            gone("Chores")
            // With the only tool gone, the empty state takes the list's place.
            tag("library_empty").assertIsDisplayed()
        }
        // After the scenario closes, a fresh library instance checks storage directly: open
        // reports NOT_FOUND and no records remain for the documentId.
        val library = RoomHydraToolLibraryFactory.create(context)
        runBlocking {
            assertEquals(HydraToolLibraryResult.Failure(HydraToolLibraryFailure.NOT_FOUND), library.open(tool.toolId))
            assertEquals(0, library.recordCount(tool.documentId))
        }
        library.close()
    }

    @Test
    fun unreadableToolRaisesTheErrorAndStaysOnTheList() {
        val (tool) = save("Chores" to null)
        inLibrary {
            shown("Chores")
            // The key is lost while the list is on screen: opening can't decrypt the tool.
            AndroidKeyStoreStub.clearKeys()
            // The row is still on screen from the earlier load; only the open fails once the key
            // is cleared.
            click("library_open_${tool.toolId}")
            // The failure must raise the library error while the document host never appears.
            compose.waitUntilExactlyOneExists(hasTestTag("library_error"), TIMEOUT)
            compose.onNodeWithTag("hydra_document_host").assertDoesNotExist()
        }
    }

    private companion object {
        /**
         * Upper bound for every wait in these tests; a wait returns as soon as its condition
         * holds, so this limit only costs time when a test fails.
         */
        const val TIMEOUT = 60_000L
    }
}
