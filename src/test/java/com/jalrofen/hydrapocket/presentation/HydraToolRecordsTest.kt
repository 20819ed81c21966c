/*
 * Exercises a saved tool's record screens end to end. inOpenedTool builds a Task list document
 * with the Checklists module and an added decimal hours field, saves it through the library,
 * launches MainActivity, opens the tool from the list and then runs the test body on the tasks
 * screen. documentId and toolId are set there, so only code that runs inside inOpenedTool may read
 * them. The helpers fill the task form field by field, save and wait for the saved notice, and
 * count listed records by their two row tags. One test also reads the records database file
 * directly to check how the record is stored.
 */
package com.jalrofen.hydrapocket.presentation

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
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
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryResult
import com.jalrofen.hydrapocket.core.library.RoomHydraToolLibraryFactory
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The jobs of a tool's screens, played in the running app: the tool is saved in the library,
 * MainActivity is launched as the launcher does and the tool is opened from the library screen.
 * The tool is the Task list with the Checklists module and a number field added, so one screen has
 * text, number, date and status fields.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HydraToolRecordsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * lateinit: reading these before inOpenedTool has saved the tool throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var documentId: String
    private lateinit var toolId: String

    /**
     * Applies each command to the draft in turn, replacing the draft with the engine's result; a
     * command the engine refuses fails the cast and ends the test.
     */
    private fun taskTool(): ValidatedHydraDocument {
        val engine = HydraCreationEngine()
        var draft = (engine.startDraft("simple_task_list") as DraftResult.Ready).draft
        // Checklists adds the second screen and its tab; hours is a DECIMAL field on the tasks
        // module, which gives the form its number input.
        listOf(
            HydraCreationCommand.EnableModule(HydraModuleId.CHECKLISTS),
            HydraCreationCommand.AddField(HydraModuleId.TASKS, HydraFieldProposal("hours", HydraText("Hours"), HydraFieldType.DECIMAL)),
        ).forEach { draft = (engine.apply(draft, it) as DraftResult.Ready).draft }
        return (engine.create(draft) as HydraCreationResult.Success).document
    }

    private fun inOpenedTool(body: () -> Unit) {
        // The keystore stub must be installed before the library encrypts the first save.
        AndroidKeyStoreStub.install()
        val library = RoomHydraToolLibraryFactory.create(context)
        // Only the title and the named blueprintOrigin are passed, so description takes its
        // parameter default.
        val saved = runBlocking { library.create(taskTool(), "Chores", blueprintOrigin = "simple_task_list") }
        // The library is closed before the app launches; the activity reads the saved tool from
        // storage.
        library.close()
        val tool = (saved as HydraToolLibraryResult.Success).value.summary
        documentId = tool.documentId
        toolId = tool.toolId
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            openFromLibrary(toolId)
            body()
        }
    }

    /**
     * Used on the first launch and again after closing the tool: it waits for the row, scrolls to
     * it, opens it and waits until the tasks screen is shown.
     */
    private fun openFromLibrary(toolId: String) {
        compose.waitUntilExactlyOneExists(hasTestTag("library_open_$toolId"), TIMEOUT)
        compose.onNodeWithTag("library_open_$toolId").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasTestTag("hydra_screen_screen_tasks"), TIMEOUT)
    }

    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)
    /**
     * A failed scroll, such as on a node outside any scrolling container, is ignored. Unlike the
     * library test's click there is no wait first, so the node must already exist.
     */
    private fun click(tag: String) = tag(tag).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Reads the field's current text from semantics; the lookup throws if the tagged node has no
     * editable text.
     */
    private fun fieldText(t: String) = tag(t).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun string(id: Int) = context.getString(id)
    /**
     * Substring matching finds values inside longer row text, such as 2.5 within "Hours: 2.5"; one
     * match or more is enough.
     */
    private fun waitForText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), TIMEOUT)
    /**
     * A row carries one of two tags depending on whether it is selected, so both are matched; the
     * node count is the number of listed records.
     */
    private fun records() = compose.onAllNodes(hasTestTag("hydra_record") or hasTestTag("hydra_record_selected"), useUnmergedTree = true)
        .fetchSemanticsNodes().size

    /**
     * Types each value into its field, then opens the status control and picks Done. An empty
     * hours value types nothing, so that field stays empty.
     */
    private fun fillTask(title: String, hours: String, due: String) {
        tag("hydra_field_tasks_title").performTextInput(title)
        tag("hydra_field_tasks_hours").performTextInput(hours)
        tag("hydra_field_tasks_due_date").performTextInput(due)
        click("hydra_field_tasks_status")
        compose.onNodeWithText("Done").performClick()
    }

    private fun saveTask(title: String) {
        // The due date 5/1/2024 is listed as 2024-05-01 after saving, so it is read month first.
        fillTask(title, "2.5", "5/1/2024")
        click("hydra_action_save_tasks")
        // Both the saved notice and the new title must show before the clock is moved on.
        waitForText(string(R.string.runtime_record_saved))
        waitForText(title)
        // The notice leaves after its 2.5 s, uncovering the bottom of the screen again.
        compose.mainClock.advanceTimeBy(3_000)
        tag("hydra_runtime_saved").assertDoesNotExist()
    }

    @Test
    fun eachScreenHasItsTabAndCloseReturnsToTheLibrary() = inOpenedTool {
        tag("hydra_tab_screen_tasks").assertIsDisplayed()
        // Switching tabs must show the Checklists screen and its item field.
        click("hydra_tab_screen_checklists")
        compose.waitUntilExactlyOneExists(hasTestTag("hydra_screen_screen_checklists"), TIMEOUT)
        tag("hydra_field_checklists_item").assertIsDisplayed()
        // Closing the tool must bring back the library list.
        click("hydra_tool_close")
        compose.waitUntilExactlyOneExists(hasTestTag("hydra_tool_library"), TIMEOUT)
    }

    @Test
    fun savedRecordIsListedAndStoredEncrypted() = inOpenedTool {
        saveTask("Buy milk")
        // Each saved value shows in the row as label, colon and value: date, status choice and
        // decimal.
        waitForText("Due date: 2024-05-01")
        waitForText("Status: Done")
        waitForText("Hours: 2.5")
        assertEquals(1, records())
        // The form is ready for the next record.
        assertEquals("", fieldText("hydra_field_tasks_title"))
        // The database file is opened read-only next to the app's own connection; exactly one row
        // must exist for this documentId.
        SQLiteDatabase.openDatabase(context.getDatabasePath("hydra_records_v1.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT ciphertext FROM hydra_records WHERE documentId = ?", arrayOf(documentId)).use { rows ->
                assertEquals(1, rows.count)
                rows.moveToFirst()
                // ISO_8859_1 maps every byte to one char, so any blob decodes, and a title stored
                // as plain text would show up as this substring.
                assertFalse(String(rows.getBlob(0), Charsets.ISO_8859_1).contains("Buy milk"))
            }
        }
    }

    @Test
    fun refusedRecordShowsTheFieldErrorAndIsNotSaved() = inOpenedTool {
        // Without the required title, save is held back.
        tag("hydra_field_tasks_hours").performTextInput("1")
        // With only hours filled, the save action carries the incomplete tag in place of the
        // normal one.
        tag("hydra_action_save_tasks_incomplete").assertExists()
        // Hours is left empty and 31/31/2024 has month 31, so the save is refused for the date's
        // format.
        fillTask("Buy milk", "", "31/31/2024")
        click("hydra_action_save_tasks")
        waitForText(string(R.string.runtime_error_date_format))
        tag("hydra_runtime_failure_date").assertIsDisplayed()
        // A title past the 4,000-character limit names its field.
        tag("hydra_field_tasks_due_date").performTextReplacement("5/1/2024")
        // 4,001 characters is one past the limit; the date was fixed first, so the title is the
        // only failure left.
        tag("hydra_field_tasks_title").performTextReplacement("x".repeat(4_001))
        click("hydra_action_save_tasks")
        // The field-invalid message is formatted with the field's label, Title.
        waitForText(context.getString(R.string.runtime_error_field_invalid, "Title"))
        tag("hydra_runtime_failure_field").assertIsDisplayed()
        // Neither refused attempt stored a record.
        assertEquals(0, records())
    }

    @Test
    fun selectedRecordFillsTheFormAndUpdates() = inOpenedTool {
        saveTask("Buy milk")
        // Tapping the row selects it and loads its values into the form; hours comes back as 2.5,
        // as typed.
        click("hydra_record")
        assertEquals("Buy milk", fieldText("hydra_field_tasks_title"))
        assertEquals("2.5", fieldText("hydra_field_tasks_hours"))
        tag("hydra_field_tasks_title").performTextReplacement("Buy oat milk")
        // A selected record offers update instead of save; the count stays at 1, so the edit
        // changed the record in place.
        click("hydra_action_update_tasks")
        waitForText(string(R.string.runtime_record_updated))
        waitForText("Buy oat milk")
        assertEquals(1, records())
    }

    @Test
    fun selectedRecordIsDeletedAfterConfirmation() = inOpenedTool {
        saveTask("Buy milk")
        click("hydra_record")
        click("hydra_action_delete_tasks")
        compose.onNodeWithText(string(R.string.runtime_delete_title)).assertIsDisplayed()
        // Accepting the confirmation deletes the record; the row leaves the list some time after
        // the notice, hence the polling wait.
        tag("hydra_confirm_delete_accept").performClick()
        waitForText(string(R.string.runtime_record_deleted))
        compose.waitUntil(TIMEOUT) { records() == 0 }
    }

    @Test
    fun clearEmptiesTheForm() = inOpenedTool {
        tag("hydra_field_tasks_title").performTextInput("Buy milk")
        tag("hydra_field_tasks_hours").performTextInput("3")
        click("hydra_action_clear_tasks")
        // Idle first, so the cleared state is composed before the fields are read.
        compose.waitForIdle()
        assertEquals("", fieldText("hydra_field_tasks_title"))
        assertEquals("", fieldText("hydra_field_tasks_hours"))
        // With the required title empty again, save is back to its incomplete state.
        tag("hydra_action_save_tasks_incomplete").assertExists()
    }

    @Test
    fun recordsAreListedAgainWhenTheToolIsReopened() = inOpenedTool {
        saveTask("Buy milk")
        click("hydra_tool_close")
        // Closing returns to the list; the record saved earlier must be listed again after
        // reopening, and only once.
        compose.waitUntilAtLeastOneExists(hasTestTag("hydra_tool_library"), TIMEOUT)
        openFromLibrary(toolId)
        waitForText("Buy milk")
        assertEquals(1, records())
    }

    private companion object {
        /**
         * Shared bound for every wait; waits end early once their condition holds.
         */
        const val TIMEOUT = 60_000L
    }
}
