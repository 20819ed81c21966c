/*
 * Drives the action engine end to end against an in-memory store. A task-list schema is made by
 * the creation engine, given an extra read action and validated. Each test then builds a request
 * from that validated document, runs it through the engine with one shared context, and unwraps
 * either the success outcome or the failure's code and path. The store and the sequential id
 * generator live in that context and are shared by every call in a test, so step order matters:
 * the first save yields rec_1, and the later update, read and delete steps target that literal id.
 */
package com.jalrofen.hydrapocket.core.actions

import com.jalrofen.hydrapocket.core.actions.engine.HydraActionEngine
import com.jalrofen.hydrapocket.core.actions.model.HydraActionArguments
import com.jalrofen.hydrapocket.core.actions.model.HydraActionContext
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.request.HydraActionRequestBuildResult
import com.jalrofen.hydrapocket.core.actions.request.ValidatedHydraActionRequest
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.result.HydraActionOutcome
import com.jalrofen.hydrapocket.core.actions.result.HydraActionResult
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreResult
import com.jalrofen.hydrapocket.core.actions.store.InMemoryHydraLocalStore
import com.jalrofen.hydrapocket.core.actions.store.SequentialHydraRecordIdGenerator
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.validation.HydraTypedDocumentValidator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HydraActionEngineTest {
    private val store = InMemoryHydraLocalStore()
    /**
     * The id generator is sequential and held by the context, so the first record saved in a test
     * gets rec_1, which later steps name directly.
     */
    private val context = HydraActionContext(store, SequentialHydraRecordIdGenerator())
    private val engine = HydraActionEngine()

    // The task list as the creation engine makes it, plus a read action (the layout has none).
    private val document = run {
        val creation = HydraCreationEngine()
        val draft = (creation.startDraft("simple_task_list") as DraftResult.Ready).draft
        val schema = (creation.create(draft) as HydraCreationResult.Success).document.schema
        // Adding the read action before validation lets read_tasks resolve; every cast in this
        // block throws if a step fails, so a broken blueprint fails the test at construction.
        val withRead = schema.copy(actions = schema.actions + LocalReadAction("read_tasks", "tasks"))
        (HydraTypedDocumentValidator().validate(withRead) as HydraSchemaResult.Success).validatedDocument
    }

    /**
     * Only builds the request, so the refusal test can inspect build failures without reaching the
     * engine.
     */
    private fun build(actionId: String, arguments: HydraActionArguments) =
        ValidatedHydraActionRequest.from(document, HydraUiEvent.ActionRequested(actionId), arguments)

    /**
     * runBlocking bridges the suspending execute into the plain test; the cast to Ready throws on
     * a build failure, so this helper suits only requests that pass building.
     */
    private fun execute(actionId: String, arguments: HydraActionArguments): HydraActionResult = runBlocking {
        engine.execute((build(actionId, arguments) as HydraActionRequestBuildResult.Ready).request, context)
    }

    private fun outcome(actionId: String, arguments: HydraActionArguments) =
        (execute(actionId, arguments) as HydraActionResult.Success).outcome

    /**
     * Reduces a failure to a code and path pair, so assertions check both at once.
     */
    private fun error(actionId: String, arguments: HydraActionArguments) =
        (execute(actionId, arguments) as HydraActionResult.Failure).error.let { it.code to it.path }

    private fun text(value: String) = HydraRecordValue.Text(value)
    private fun status(value: String) = HydraRecordValue.Status(value)

    @Test
    fun saveUpdateReadDeleteOnTheInMemoryStore() {
        val saved = outcome(
            "save_tasks",
            HydraActionArguments.Save(mapOf("title" to text("Buy milk"), "status" to status("open"), "due_date" to HydraRecordValue.Date("2024-05-01"))),
        ) as HydraActionOutcome.RecordCreated
        assertEquals("rec_1", saved.record.recordId)
        assertEquals(document.id, saved.record.documentId)

        // A save lacking title fails at values.title, which shows title is required in the task
        // entity.
        assertEquals(
            HydraActionErrorCode.VALIDATION_FAILED to "values.title",
            error("save_tasks", HydraActionArguments.Save(mapOf("status" to status("open")))),
        )

        val updated = outcome("update_tasks", HydraActionArguments.Update("rec_1", mapOf("status" to status("done")))) as HydraActionOutcome.RecordUpdated
        // The update acts as a patch: the saved values come back with only status replaced, and
        // title and due date kept.
        assertEquals(saved.record.values + ("status" to status("done")), updated.record.values)
        assertEquals(HydraActionOutcome.RecordRead(updated.record), outcome("read_tasks", HydraActionArguments.Read("rec_1")))

        assertEquals(HydraActionOutcome.RecordDeleted("rec_1"), outcome("delete_tasks", HydraActionArguments.Delete("rec_1")))
        // After the delete, the same id reads as UNKNOWN_RECORD, and listing the entity straight
        // from the store finds nothing left.
        assertEquals(HydraActionErrorCode.UNKNOWN_RECORD to "recordId", error("read_tasks", HydraActionArguments.Read("rec_1")))
        assertEquals(HydraStoreResult.Success(emptyList<HydraRecord>()), runBlocking { store.list(document.id, "tasks") })
    }

    @Test
    fun requestsAndRecordsOutsideTheRulesAreRefused() {
        fun buildError(actionId: String, arguments: HydraActionArguments) =
            (build(actionId, arguments) as HydraActionRequestBuildResult.Failure).error.let { it.code to it.path }
        // Build-time refusals: an action id absent from the document, arguments of the wrong kind
        // for the action, and a record id the builder rejects.
        assertEquals(HydraActionErrorCode.UNKNOWN_ACTION to "actionId", buildError("save_ghosts", HydraActionArguments.Save(emptyMap())))
        assertEquals(HydraActionErrorCode.INVALID_REQUEST to "arguments", buildError("delete_tasks", HydraActionArguments.Read("rec_1")))
        assertEquals(HydraActionErrorCode.INVALID_REQUEST to "recordId", buildError("delete_tasks", HydraActionArguments.Delete("*")))

        // JUnit gives each test a fresh instance, so the store is empty here; the unknown field is
        // still what gets reported.
        assertEquals(
            HydraActionErrorCode.UNKNOWN_FIELD to "values.ghost",
            error("update_tasks", HydraActionArguments.Update("rec_1", mapOf("ghost" to text("x")))),
        )
        // Records written straight to the store skip validation: one belongs to another document,
        // and one lacks the required title.
        runBlocking {
            store.create(HydraRecord("rec_7", "other_document", "tasks", mapOf("title" to text("Theirs"))))
            store.create(HydraRecord("rec_8", document.id, "tasks", mapOf("status" to status("open"))))
        }
        // Reading another document's record is denied, and a stored record that breaks the schema
        // is refused on read, with the missing field as the path.
        assertEquals(HydraActionErrorCode.CROSS_APP_ACCESS_DENIED to "recordId", error("read_tasks", HydraActionArguments.Read("rec_7")))
        assertEquals(HydraActionErrorCode.VALIDATION_FAILED to "values.title", error("read_tasks", HydraActionArguments.Read("rec_8")))
    }
}
