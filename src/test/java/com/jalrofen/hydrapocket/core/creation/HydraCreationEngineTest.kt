/*
 * Tests the path from blueprint to document. startDraft loads a blueprint into a draft, apply
 * turns one command into a new draft or a failure, and create validates the draft into a finished
 * document with metadata and a summary. The helpers cast each result to the expected branch, so
 * any other result throws and fails the test. The last test hands plain words to the edit
 * interpreter and checks the command it yields.
 */
package com.jalrofen.hydrapocket.core.creation

import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.intent.EditInterpretation
import com.jalrofen.hydrapocket.core.creation.intent.HydraCreationEditInterpreter
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand.AddField
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode.INVALID_COMMAND
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId.CHECKLISTS
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId.TASKS
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaErrorCode
import com.jalrofen.hydrapocket.core.schema.model.HydraCapability
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HydraCreationEngineTest {
    private val engine = HydraCreationEngine()

    private fun taskDraft() = (engine.startDraft("simple_task_list") as DraftResult.Ready).draft

    /**
     * Applies the commands in order, each to the draft the previous one returned, so later
     * commands see earlier edits.
     */
    private fun applyAll(draft: HydraCreationDraft, vararg commands: HydraCreationCommand) =
        commands.fold(draft) { current, command -> (engine.apply(current, command) as DraftResult.Ready).draft }

    private fun rejection(draft: HydraCreationDraft, command: HydraCreationCommand) =
        (engine.apply(draft, command) as DraftResult.Failure).error.code

    private fun createFailure(draft: HydraCreationDraft, creator: HydraCreationEngine = engine) =
        (creator.create(draft) as HydraCreationResult.Failure).error

    @Test
    fun draftFromBlueprintTakesCommandsAndBecomesTheDocument() {
        // The tool name is trimmed; removing status and moving due_date to index 0 leave the task
        // fields as due_date, title, notes.
        val draft = applyAll(
            taskDraft(),
            HydraCreationCommand.RenameTool("  Chores  "),
            HydraCreationCommand.EnableModule(CHECKLISTS),
            AddField(TASKS, HydraFieldProposal("notes", HydraText("Notes"), HydraFieldType.MULTILINE_TEXT)),
            HydraCreationCommand.RemoveField(TASKS, "status"),
            HydraCreationCommand.MoveField(TASKS, "due_date", 0),
            HydraCreationCommand.SetFieldRequired(TASKS, "due_date", true),
            HydraCreationCommand.SetFieldReadOnly(TASKS, "notes", true),
            HydraCreationCommand.RenameField(CHECKLISTS, "item", HydraText("Step")),
        )
        // Each of the eight accepted commands counts as one edit.
        assertEquals(8, draft.editCount)

        val created = engine.create(draft) as HydraCreationResult.Success
        val document = created.document.schema
        assertEquals(HydraText("Chores"), document.name)
        assertEquals(created.metadata.documentId, document.id)
        // Enabling checklists appends its entity after tasks, and the document gains the
        // multi-screen capability and one screen per entity.
        assertEquals(listOf("tasks", "checklists"), document.entities.map { it.id })
        val tasks = document.entities[0]
        assertEquals(listOf("due_date", "title", "notes"), tasks.fields.map { it.id })
        assertEquals("due_date", tasks.primaryDisplayFieldId)
        assertTrue(tasks.fields[0].required)
        assertTrue(tasks.fields[2].display.readOnly)
        // No command set the line count, yet the multiline field gets three display lines.
        assertEquals(3, tasks.fields[2].display.multilineLines)
        assertEquals(HydraText("Step"), document.entities[1].fields.single { it.id == "item" }.label)
        assertTrue(HydraCapability.MULTI_SCREEN in document.capabilities)
        assertEquals(setOf("screen_tasks", "screen_checklists"), created.document.screenIds)
        assertTrue(document.actions.any { it.id == "save_checklists" })
        assertEquals("Chores", created.summary.toolName)
    }

    @Test
    fun commandsThatWouldBreakTheDraftAreRefused() {
        val draft = taskDraft()
        // Refused edits: a blank name, disabling TASKS, removing title, a duplicate or malformed
        // field id, a move to index 3 on a three-field entity, a blank label, and a field that
        // does not exist.
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.RenameTool("   ")))
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.DisableModule(TASKS)))
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.RemoveField(TASKS, "title")))
        assertEquals(INVALID_COMMAND, rejection(draft, AddField(TASKS, HydraFieldProposal("status", HydraText("Again"), HydraFieldType.TEXT))))
        assertEquals(INVALID_COMMAND, rejection(draft, AddField(TASKS, HydraFieldProposal("Bad Id", HydraText("Bad"), HydraFieldType.TEXT))))
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.MoveField(TASKS, "title", 3)))
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.RenameField(TASKS, "title", HydraText(""))))
        assertEquals(INVALID_COMMAND, rejection(draft, HydraCreationCommand.SetFieldRequired(CHECKLISTS, "ghost", true)))
        // At editCount 50, any further command is refused as LIMIT_EXCEEDED, whatever the command
        // is.
        assertEquals(HydraCreationErrorCode.LIMIT_EXCEEDED, rejection(draft.copy(editCount = 50), HydraCreationCommand.RenameTool("Late")))
    }

    @Test
    fun createRefusesUnknownBlueprintsEmptyDraftsUnsafeIdsAndSchemaFaults() {
        assertEquals(
            HydraCreationErrorCode.UNKNOWN_BLUEPRINT,
            (engine.startDraft("no_such_blueprint") as DraftResult.Failure).error.code,
        )
        val draft = taskDraft()
        // With every module disabled there is nothing to create, which is reported as
        // LIMIT_EXCEEDED.
        val nothingEnabled = draft.copy(modules = draft.modules.map { it.copy(enabled = false) })
        assertEquals(HydraCreationErrorCode.LIMIT_EXCEEDED, createFailure(nothingEnabled).code)
        // An injected id generator that returns capitals and a hyphen makes create refuse the
        // configuration.
        assertEquals(
            HydraCreationErrorCode.UNSUPPORTED_CONFIGURATION,
            createFailure(draft, HydraCreationEngine(idGenerator = { "Tool-1" })).code,
        )
        // An enum field added without options passes apply but fails schema validation at create,
        // which returns the schema errors along with the code.
        val optionless = applyAll(draft, AddField(TASKS, HydraFieldProposal("kind", HydraText("Kind"), HydraFieldType.ENUM)))
        val schemaRejected = createFailure(optionless)
        assertEquals(HydraCreationErrorCode.SCHEMA_REJECTED, schemaRejected.code)
        assertTrue(schemaRejected.schemaErrors.any { it.code == HydraSchemaErrorCode.INVALID_FIELD })
    }

    @Test
    fun wordsNamingAFieldTurnIntoTheEditTheyAskFor() {
        val interpreter = HydraCreationEditInterpreter()
        // Each phrase is interpreted against a fresh task draft in en-US.
        val edit = { text: String -> (interpreter.interpret(text, taskDraft(), "en-US") as EditInterpretation.Recognized).command }
        // "address" holds "add", which is no verb here.
        assertEquals(HydraCreationCommand.RemoveField(TASKS, "address"), edit("Remove the address field"))
        assertEquals("address", (edit("Add an address") as AddField).field.id)
    }
}
