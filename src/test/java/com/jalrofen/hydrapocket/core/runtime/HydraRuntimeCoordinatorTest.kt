/*
 * Runs the runtime coordinator against a real Room store on the generated Task list document and
 * checks each refusal path: busy, validation, a missing or foreign record, and a filter with no
 * matches. Events go in through handle and the type, act and selection helpers. Results come out
 * of the state flow, read as an error code and path pair. The store is read back separately to
 * prove what was or was not written. Every store opened is kept in a list so the After hook closes
 * it.
 */
package com.jalrofen.hydrapocket.core.runtime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreResult
import com.jalrofen.hydrapocket.core.actions.store.RandomHydraRecordIdGenerator
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.model.FilterListAction
import com.jalrofen.hydrapocket.core.schema.model.HydraCapability
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFilter
import com.jalrofen.hydrapocket.core.schema.model.HydraFilterOperator
import com.jalrofen.hydrapocket.core.schema.model.TextValue
import com.jalrofen.hydrapocket.core.schema.validation.HydraTypedDocumentValidator
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import com.jalrofen.hydrapocket.core.storage.RoomHydraLocalStore
import com.jalrofen.hydrapocket.core.storage.RoomHydraLocalStoreFactory
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The coordinator as HydraDocumentHost builds it (Room store, random record ids, a busy gate), on
 * the Task list tool: the ways an action is turned down.
 */
@RunWith(RobolectricTestRunner::class)
class HydraRuntimeCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built from the simple_task_list blueprint; the casts fail the test if drafting or creation
     * does not succeed.
     */
    private val document = HydraCreationEngine().run {
        (create((startDraft("simple_task_list") as DraftResult.Ready).draft) as HydraCreationResult.Success).document
    }
    private val stores = mutableListOf<RoomHydraLocalStore>()

    private fun store(): RoomHydraLocalStore {
        // The key store stub is installed before every store the factory creates, since store() is
        // called many times per test.
        AndroidKeyStoreStub.install()
        return RoomHydraLocalStoreFactory.create(context).also { stores += it }
    }

    /**
     * awaitBusyPresentation returns at once by default; the busy test passes a suspending gate
     * instead.
     */
    private fun coordinator(tool: ValidatedHydraDocument = document, awaitBusy: suspend () -> Unit = {}) =
        HydraRuntimeCoordinator(tool, "en", store(), RandomHydraRecordIdGenerator(), awaitBusyPresentation = awaitBusy)

    private suspend fun HydraRuntimeCoordinator.type(fieldId: String, value: String) =
        handle(HydraUiEvent.FieldValueChanged(HydraFieldRef("tasks", fieldId), HydraRenderValue.Text(value)))

    private suspend fun HydraRuntimeCoordinator.act(actionId: String) = handle(HydraUiEvent.ActionRequested(actionId))

    /**
     * Null when there is no last error, otherwise its code and path, so a refusal is checked with
     * one equality.
     */
    private val HydraRuntimeCoordinator.error get() = state.value.lastError?.let { it.code to it.path }

    /**
     * Reads through a freshly created store, so it shows what was persisted rather than what the
     * coordinator holds in memory.
     */
    private suspend fun stored(): List<HydraRecord> = (store().list(document.id, "tasks") as HydraStoreResult.Success).value

    /** Saves one task and selects it, as a tap on the list does. */
    private suspend fun HydraRuntimeCoordinator.savedAndSelected(): String {
        initialize()
        type("title", "Buy milk")
        // Typed as month/day/year text; the store later holds it as the date 2024-05-01.
        type("due_date", "5/1/2024")
        act("save_tasks")
        val recordId = state.value.latestRecordIds.getValue("tasks")
        handle(HydraUiEvent.RecordSelected("tasks", recordId))
        return recordId
    }

    @After
    fun close() = stores.forEach { it.close() }

    @Test
    fun anActionWhileAnotherRunsIsRejectedAsBusy() = runBlocking {
        // A rendezvous channel: the save suspends in awaitBusyPresentation until the test sends a
        // value, which keeps the coordinator busy.
        val gate = Channel<Unit>()
        val coordinator = coordinator { gate.receive() }
        coordinator.initialize()
        coordinator.type("title", "Buy milk")
        val save = launch { coordinator.act("save_tasks") }
        // Waits for the busy flag so the clear is certain to arrive while the save is still
        // running.
        coordinator.state.first { it.busy }
        coordinator.act("clear_tasks")
        assertEquals(HydraActionErrorCode.ACTION_IN_PROGRESS, coordinator.state.value.lastBusyRejection?.code)
        // The sequence counts rejections, so one rejected clear makes it 1.
        assertEquals(1L, coordinator.state.value.busyRejectionSequence)
        gate.send(Unit)
        save.join()
        // The running save finishes untouched by the rejected clear.
        assertEquals(HydraRuntimeNotice.SAVED, coordinator.state.value.notice)
        assertEquals(listOf(mapOf("title" to HydraRecordValue.Text("Buy milk"))), stored().map { it.values })
        // Consuming feedback clears the busy rejection.
        coordinator.consumeFeedback()
        assertNull(coordinator.state.value.lastBusyRejection)
    }

    @Test
    fun refusedSaveAndUpdateLeaveTheStoreAsItWas() = runBlocking {
        val coordinator = coordinator()
        coordinator.initialize()
        // Saving with an empty title is refused on values.title and writes nothing.
        coordinator.act("save_tasks")
        assertEquals(HydraActionErrorCode.VALIDATION_FAILED to "values.title", coordinator.error)
        assertEquals(emptyList<HydraRecord>(), stored())

        coordinator.savedAndSelected()
        // Month 31 is not a valid date, so the update is refused on values.due_date and the stored
        // 2024-05-01 stays.
        coordinator.type("due_date", "31/31/2024")
        coordinator.act("update_tasks")
        assertEquals(HydraActionErrorCode.VALIDATION_FAILED to "values.due_date", coordinator.error)
        assertEquals(HydraRecordValue.Date("2024-05-01"), stored().single().values["due_date"])
        // The notice from the earlier successful save survives the refused update.
        assertEquals(HydraRuntimeNotice.SAVED, coordinator.state.value.notice)
    }

    @Test
    fun aRecordThatIsGoneCannotBeChangedOrSelected() = runBlocking {
        val coordinator = coordinator()
        // Saved before initialize. savedAndSelected then initializes, saves Buy milk and selects
        // it, so two records exist.
        coordinator.type("title", "Walk the dog")
        coordinator.act("save_tasks")
        val recordId = coordinator.savedAndSelected()
        // Deletes the selected record behind the coordinator's back, leaving only Walk the dog.
        store().delete(document.id, "tasks", recordId)

        coordinator.type("title", "Buy oat milk")
        coordinator.act("update_tasks")
        assertEquals(HydraActionErrorCode.UNKNOWN_RECORD to "recordId", coordinator.error)
        coordinator.act("delete_tasks")
        // Delete asks for confirmation first; the missing record is reported only once the delete
        // is confirmed.
        coordinator.confirmPendingAction()
        assertEquals(HydraActionErrorCode.UNKNOWN_RECORD to "recordId", coordinator.error)
        assertEquals(listOf(HydraRecordValue.Text("Walk the dog")), stored().map { it.values["title"] })
        // The same id under another tool's document is refused as outside this tool.
        store().create(HydraRecord(recordId, "tool_other", "tasks", mapOf("title" to HydraRecordValue.Text("Theirs"))))
        // The selection still holds the id, which now resolves to a record under tool_other.
        coordinator.act("update_tasks")
        assertEquals(HydraActionErrorCode.CROSS_APP_ACCESS_DENIED to "recordId", coordinator.error)

        // Selecting an id the store does not know is refused the same way as acting on one.
        coordinator.handle(HydraUiEvent.RecordSelected("tasks", "rec_gone"))
        assertEquals(HydraActionErrorCode.UNKNOWN_RECORD to "recordId", coordinator.error)
        // With nothing selected, delete fails at once instead of asking for confirmation.
        coordinator.handle(HydraUiEvent.RecordSelected("tasks", null))
        coordinator.act("delete_tasks")
        assertEquals(HydraActionErrorCode.UNKNOWN_RECORD to "recordId", coordinator.error)
        assertNull(coordinator.state.value.pendingConfirmation)
    }

    @Test
    fun aFilterThatMatchesNoRecordEmptiesTheList() = runBlocking {
        val screen = document.schema.screens.single()
        val doneOnly = HydraFilter("done_only", HydraFieldRef("tasks", "status"), HydraFilterOperator.EQUALS, TextValue("done"))
        // A variant of the document with the FILTERS capability, a done_only filter on its single
        // screen and an action that applies it. It is validated again so the coordinator receives
        // a checked document.
        val filtered = HydraTypedDocumentValidator().validate(
            document.schema.copy(
                capabilities = document.schema.capabilities + HydraCapability.FILTERS,
                screens = listOf(screen.copy(filters = listOf(doneOnly))),
                actions = document.schema.actions + FilterListAction("show_done", screen.id, listOf("done_only")),
            ),
        ) as HydraSchemaResult.Success
        val coordinator = coordinator(filtered.validatedDocument)
        coordinator.savedAndSelected()
        assertEquals(1, coordinator.state.value.renderContext.recordsByEntity["tasks"]?.size)
        // No saved task has status done, so turning the filter on drops the list from one record
        // to none.
        coordinator.handle(HydraUiEvent.FilterSelected("done_only", true))
        assertEquals(emptyList<Any>(), coordinator.state.value.renderContext.recordsByEntity["tasks"])
    }
}
