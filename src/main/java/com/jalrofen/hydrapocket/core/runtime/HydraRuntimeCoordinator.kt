/*
 * Runs one interactive session of a validated document: it turns UI events into new values of a
 * single immutable state, published through a StateFlow, after checking each event against the
 * document's schema. Simple events such as field edits, record selection, navigation, search and
 * filter choices are applied directly. Action requests take a longer path: an optional
 * confirmation step, a non-queuing mutex, arguments built from the form and the selected record,
 * request validation, the action engine, and finally applyOutcome, which folds the result into the
 * state. Failures never throw out of handle; they are stored as lastError for the UI to show and
 * then consume. Records stay empty until initialize loads them from the store, and the top-level
 * helpers convert between schema defaults, render values and record values.
 */
package com.jalrofen.hydrapocket.core.runtime

import com.jalrofen.hydrapocket.core.actions.engine.HydraActionEngine
import com.jalrofen.hydrapocket.core.actions.model.HydraActionArguments
import com.jalrofen.hydrapocket.core.actions.model.HydraActionContext
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.request.HydraActionRequestBuildResult
import com.jalrofen.hydrapocket.core.actions.request.ValidatedHydraActionRequest
import com.jalrofen.hydrapocket.core.actions.result.HydraActionEffect
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.result.HydraActionOutcome
import com.jalrofen.hydrapocket.core.actions.result.HydraActionResult
import com.jalrofen.hydrapocket.core.actions.store.HydraLocalStorePort
import com.jalrofen.hydrapocket.core.actions.store.HydraRecordIdGenerator
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreResult
import com.jalrofen.hydrapocket.core.actions.validation.HydraDateInput
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderRecord
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.model.BooleanValue
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ClearFormAction
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DecimalValue
import com.jalrofen.hydrapocket.core.schema.model.FilterListAction
import com.jalrofen.hydrapocket.core.schema.model.HydraAction
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraValue
import com.jalrofen.hydrapocket.core.schema.model.IntegerValue
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NavigateAction
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.SearchBarComponent
import com.jalrofen.hydrapocket.core.schema.model.ShowDialogAction
import com.jalrofen.hydrapocket.core.schema.model.SortListAction
import com.jalrofen.hydrapocket.core.schema.model.TextValue
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield

/**
 * Owns the session state for one document. initialScreenId defaults to the document's first
 * screen, and awaitBusyPresentation is suspended on once busy is set, before each action's work
 * begins.
 */
class HydraRuntimeCoordinator(
    private val document: ValidatedHydraDocument,
    localeTag: String,
    private val store: HydraLocalStorePort,
    private val idGenerator: HydraRecordIdGenerator,
    private val actionEngine: HydraActionEngine = HydraActionEngine(),
    initialScreenId: String? = document.screenIds.firstOrNull(),
    private val awaitBusyPresentation: suspend () -> Unit = { yield() }
) {

    // Only tryLock is ever called on this mutex, so an action requested while another is running
    // is rejected at once rather than queued behind it.
    private val actionMutex = Mutex()

    // An initialScreenId that is not among the document's screens leaves currentScreenId null. The
    // form starts with the schema defaults for every entity, and record lists start empty until
    // initialize runs.
    private val _state = MutableStateFlow(
        HydraRuntimeState(
            currentScreenId = initialScreenId.takeIf { it in document.screenIds },
            renderContext = HydraRenderContext(
                localeTag = localeTag,
                fieldValues = document.defaultRenderValues()
            )
        )
    )

    // Read-only view for collectors; all writes go through update inside this class.
    val state: StateFlow<HydraRuntimeState> = _state.asStateFlow()

    // Sends each event to its reducer. Invalid events set lastError instead of throwing, so
    // callers can treat handle as infallible.
    suspend fun handle(event: HydraUiEvent) {
        when (event) {
            is HydraUiEvent.FieldValueChanged -> reduceField(event)

            is HydraUiEvent.RecordSelected -> reduceRecordSelection(event)

            is HydraUiEvent.ScreenNavigationRequested -> {
                navigate(event.screenId)
            }

            is HydraUiEvent.SearchChanged -> reduceSearch(event)

            is HydraUiEvent.FilterSelected -> reduceFilter(event)

            is HydraUiEvent.ActionRequested -> execute(event)
        }
    }

    // Removes only the dialog; outcomeSequence keeps the value it got when the dialog was shown.
    fun dismissDialog() {
        update { it.copy(dialog = null) }
    }

    // Clears both kinds of error feedback together; busyRejectionSequence is left as is, so a
    // later rejection still emits a higher number.
    fun consumeFeedback() {
        update { it.copy(lastError = null, lastBusyRejection = null) }
    }

    // The notice is cleared but noticeSequence is kept, so the next notify still increments past
    // it.
    fun consumeNotice() {
        update { it.copy(notice = null) }
    }

    // With the pending entry gone, the next request for the same delete asks for confirmation
    // again.
    fun cancelPendingConfirmation() {
        update { it.copy(pendingConfirmation = null) }
    }

    // Because the pending actionId equals the requested one, execute passes its confirmation gate
    // and clears the pending entry itself. With nothing pending, this does nothing.
    suspend fun confirmPendingAction() {
        val pendingConfirmation = _state.value.pendingConfirmation ?: return
        execute(
            HydraUiEvent.ActionRequested(
                actionId = pendingConfirmation.actionId
            )
        )
    }

    // Only deletes need confirmation. The when has no else branch, so any new action type must be
    // given a branch here before the code builds.
    private fun HydraAction.confirmationKind(): HydraConfirmationKind? = when (this) {
        is LocalDeleteAction -> HydraConfirmationKind.DELETE_RECORD

        is LocalSaveAction,
        is LocalReadAction,
        is LocalUpdateAction,
        is NavigateAction,
        is ShowDialogAction,
        is ClearFormAction,
        is FilterListAction,
        is SortListAction -> null
    }

    // Loads a record into the form. A null recordId means deselect, and any other id must name a
    // record already present in the entity's loaded list.
    private fun reduceRecordSelection(event: HydraUiEvent.RecordSelected) {
        if (document.entity(event.entityId) == null) {
            reject(
                code = HydraActionErrorCode.INVALID_REQUEST,
                path = "entityId",
                message = "Entity does not exist"
            )
            return
        }

        if (event.recordId == null) {
            clearSelection(event.entityId)

            return
        }

        // The search covers only the current list, so a record that the last filter action removed
        // from the list cannot be selected until the list is reloaded.
        val record = _state.value
            .renderContext
            .recordsByEntity[event.entityId]
            ?.firstOrNull { it.recordId == event.recordId }
            ?: run {
                reject(
                    code = HydraActionErrorCode.UNKNOWN_RECORD,
                    path = "recordId",
                    message = "Record is not available"
                )

                return
            }

        // All form values of this entity are replaced by the record's values. Fields the record
        // lacks lose their values and get no defaults: selecting a task record with only title set
        // clears any notes value already typed into the form.
        update { current ->
            val renderContext = current.renderContext

            current.copy(
                renderContext = renderContext.copy(
                    fieldValues =
                        renderContext
                            .fieldValues
                            .filterKeys { it.entityId != event.entityId } +
                                record.values.mapKeys { (fieldId, _) ->
                                    HydraFieldRef(
                                        entityId = event.entityId,
                                        fieldId = fieldId
                                    )
                                },
                    selectedRecordIds =
                        renderContext.selectedRecordIds +
                                (event.entityId to record.recordId)
                ),
                lastError = null
            )
        }
    }

    // Resets one entity's form to its schema defaults and drops its selection, leaving other
    // entities untouched. Outcomes reuse it after a create and after deleting the selected record.
    private fun clearSelection(entityId: String) {
        update { current ->
            val renderContext = current.renderContext

            current.copy(
                renderContext = renderContext.copy(
                    fieldValues =
                        renderContext
                            .fieldValues
                            .filterKeys { it.entityId != entityId } +
                                document.defaultRenderValuesFor(entityId),
                    selectedRecordIds =
                        renderContext.selectedRecordIds - entityId
                ),
                lastError = null
            )
        }
    }

    // Loads every entity's records from the store in schema order and must run before lists show
    // anything. The state is written once at the end, so a partial load is never published.
    suspend fun initialize() {
        val records = buildMap {
            document.schema.entities.forEach { entity ->
                when (
                    val result = store.list(
                        documentId = document.id,
                        entityId = entity.id
                    )
                ) {
                    is HydraStoreResult.Failure -> {
                        // On the first failed entity, nothing loaded so far is kept, and the
                        // previous record lists remain.
                        reject(
                            code = HydraActionErrorCode.STORE_FAILURE_INTERNAL,
                            path = "store",
                            message = "Local data could not be loaded"
                        )

                        // buildMap and forEach are inline, so this return leaves initialize
                        // itself, skipping the state update below.
                        return
                    }

                    is HydraStoreResult.Success -> {
                        put(
                            entity.id,
                            result.value
                        )
                    }
                }
            }
        }

        // Replaces every list wholesale. latestRecordIds takes the last record of each list: a
        // task list of r1 and r2 maps task to r2, and an empty list adds no entry.
        update { current ->
            current.copy(
                renderContext = current.renderContext.copy(
                    recordsByEntity = records
                        .mapValues { (_, values) ->
                            values.map { record ->
                                record.toRenderRecord()
                            }
                        }
                ),
                latestRecordIds = records
                    .mapNotNull { (entityId, values) ->
                        values.lastOrNull()?.let { record ->
                            entityId to record.recordId
                        }
                    }
                    .toMap(),
                lastError = null
            )
        }
    }

    // A change is accepted only for a field the schema declares, that is not read-only, and whose
    // type accepts the value's kind.
    private fun reduceField(event: HydraUiEvent.FieldValueChanged) {
        val field = document
            .entity(event.field.entityId)
            ?.fields
            ?.firstOrNull { it.id == event.field.fieldId }

        if (
            field == null ||
            field.display.readOnly ||
            !field.accepts(event.value)
        ) {
            reject(
                code = HydraActionErrorCode.INVALID_REQUEST,
                path = "field",
                message = "Field change is not allowed"
            )

            return
        }

        update { current ->
            val values = current
                .renderContext
                .fieldValues
                .toMutableMap()

            // A null value deletes the entry outright; it does not restore the field's schema
            // default.
            if (event.value == null) {
                values.remove(event.field)
            } else {
                values[event.field] = event.value
            }

            current.copy(
                renderContext =
                    current.renderContext.copy(
                        fieldValues = values.toMap()
                    ),
                lastError = null
            )
        }
    }

    // Also used for NavigateInternal effects, so an invalid screen produced by an action sets
    // lastError in the same way.
    private fun navigate(screenId: String) {
        if (screenId !in document.screenIds) {
            reject(
                code = HydraActionErrorCode.INVALID_NAVIGATION_TARGET,
                path = "screenId",
                message = "Navigation target is invalid"
            )

            return
        }

        update {
            it.copy(
                currentScreenId = screenId,
                lastError = null
            )
        }
    }

    // The componentId must belong to a SearchBarComponent in some screen's tree. The query is only
    // stored here; nothing is filtered until an action reads it.
    private fun reduceSearch(event: HydraUiEvent.SearchChanged) {
        if (
            !document.hasComponent(event.componentId) {
                it is SearchBarComponent
            }
        ) {
            reject(
                code = HydraActionErrorCode.INVALID_REQUEST,
                path = "componentId",
                message = "Search component is invalid"
            )

            return
        }

        update { current ->
            current.copy(
                renderContext = current.renderContext.copy(
                    searchQueries =
                        current.renderContext.searchQueries +
                                (event.componentId to event.query)
                ),
                lastError = null
            )
        }
    }

    // The filterId must be declared on at least one screen, though not necessarily the current
    // one.
    private suspend fun reduceFilter(event: HydraUiEvent.FilterSelected) {
        if (
            document.schema.screens.none { screen ->
                screen.filters.any { filter ->
                    filter.id == event.filterId
                }
            }
        ) {
            reject(
                code = HydraActionErrorCode.INVALID_FILTER,
                path = "filterId",
                message = "Filter is invalid"
            )

            return
        }

        // Adding an id that is already selected, or removing one that is absent, leaves the set
        // unchanged but still clears lastError.
        update { current ->
            val selected = current
                .renderContext
                .selectedFilterIds
                .toMutableSet()

            if (event.selected) {
                selected.add(event.filterId)
            } else {
                selected.remove(event.filterId)
            }

            current.copy(
                renderContext = current.renderContext.copy(
                    selectedFilterIds = selected
                ),
                lastError = null
            )
        }

        // Only selecting runs an action. Deselecting updates the set alone, so the list keeps its
        // filtered contents until another action replaces them.
        if (event.selected) {
            // When several FilterListActions list this filter, the first in schema order is used.
            val filterAction = document.schema.actions
                .filterIsInstance<FilterListAction>()
                .firstOrNull { action ->
                    event.filterId in action.filterIds
                }

            // The nested execute follows the normal rules, so a running action makes this call a
            // busy rejection while the selection change above is kept.
            if (filterAction != null) {
                execute(
                    HydraUiEvent.ActionRequested(
                        actionId = filterAction.id
                    )
                )
            }
        }
    }

    // An unknown actionId gets no confirmation kind, passes both gates, takes the lock, and is
    // rejected as UNKNOWN_ACTION inside the try block.
    private suspend fun execute(event: HydraUiEvent.ActionRequested) {
        val action = document.action(event.actionId)
        val confirmationKind = action?.confirmationKind()

        // A delete with nothing selected fails before any confirmation is asked, so the user is
        // never asked to confirm a delete that cannot run.
        if (
            confirmationKind ==
                HydraConfirmationKind.DELETE_RECORD &&
            action is LocalDeleteAction &&
            _state.value
                .renderContext
                .selectedRecordIds[action.entityId] == null
        ) {
            reject(
                code = HydraActionErrorCode.UNKNOWN_RECORD,
                path = "recordId",
                message = "No record is selected"
            )
            return
        }

        // The first request only asks for confirmation; requesting the same action again runs it.
        if (
            confirmationKind != null &&
            _state.value.pendingConfirmation?.actionId != event.actionId
        ) {
            // Only one confirmation can be pending; requesting a different confirmable action
            // replaces it.
            update {
                it.copy(
                    pendingConfirmation =
                        HydraPendingConfirmation(
                            actionId = event.actionId,
                            kind = confirmationKind
                        ),
                    lastError = null
                )
            }
            return
        }

        // The pending entry is cleared before the lock is tried, so if the lock is taken, the
        // delete needs a new request and a new confirmation.
        if (confirmationKind != null) {
            update { it.copy(pendingConfirmation = null) }
        }

        // The rejection goes to lastBusyRejection, not lastError. busyRejectionSequence grows by
        // one each time, so two identical rejections in a row still produce distinct states.
        if (!actionMutex.tryLock()) {
            val rejection = HydraActionError(
                code = HydraActionErrorCode.ACTION_IN_PROGRESS,
                path = "actionId",
                safeMessage = "Another action is already in progress"
            )
            update { current ->
                current.copy(
                    lastBusyRejection = rejection,
                    busyRejectionSequence = current.busyRejectionSequence + 1L
                )
            }
            return
        }

        // The finally block resets busy and releases the lock on every exit below, including the
        // early returns and any exception or cancellation thrown from awaitBusyPresentation.
        try {
            // Feedback from earlier events is cleared before the work starts, so any error present
            // once busy turns false came from this action.
            update { it.copy(lastError = null, lastBusyRejection = null, busy = true) }
            // Runs after busy is set and while the lock is held. The default yield lets
            // collectors see the busy state before the action's work starts.
            awaitBusyPresentation()
            // Looked up again under the lock; for a known id this finds the same action already
            // checked above.
            val requestedAction = document.action(event.actionId)

            if (requestedAction == null) {
                reject(
                    code = HydraActionErrorCode.UNKNOWN_ACTION,
                    path = "actionId",
                    message = "Action does not exist"
                )

                return
            }

            // A null result means a required selection was missing, and selectedRecordId has
            // already stored the error, so returning here keeps it.
            val arguments =
                requestedAction.arguments()
                    ?: return

            when (
                val buildResult =
                    ValidatedHydraActionRequest.from(
                        document = document,
                        event = event,
                        arguments = arguments
                    )
            ) {
                is HydraActionRequestBuildResult.Failure -> {
                    // A request that fails validation leaves records and form untouched and only
                    // records the error.
                    update {
                        it.copy(lastError = buildResult.error)
                    }

                    return
                }

                is HydraActionRequestBuildResult.Ready -> {
                    // The context captures the screen that is current when the action runs, not
                    // the one current when it was requested.
                    val context = HydraActionContext(
                        store = store,
                        idGenerator = idGenerator,
                        currentScreenId = _state.value.currentScreenId
                    )

                    when (
                        val result =
                            actionEngine.execute(
                                request = buildResult.request,
                                context = context
                            )
                    ) {
                        is HydraActionResult.Failure -> {
                            // The engine's error is stored as given, and nothing else in the state
                            // changes.
                            update {
                                it.copy(lastError = result.error)
                            }
                        }

                        is HydraActionResult.Success -> {
                            applyOutcome(result.outcome)
                        }
                    }
                }
            }
        } finally {
            update { it.copy(busy = false) }
            actionMutex.unlock()
        }
    }

    // Save takes the whole form of its entity; Read, Update and Delete need the entity's selected
    // record id and return null without it; every other action type needs no arguments.
    private fun HydraAction.arguments(): HydraActionArguments? {
        return when (this) {
            is LocalSaveAction -> {
                HydraActionArguments.Save(
                    values = formValues(entityId)
                )
            }

            is LocalReadAction -> {
                selectedRecordId(entityId)?.let { recordId ->
                    HydraActionArguments.Read(
                        recordId = recordId
                    )
                }
            }

            is LocalUpdateAction -> {
                selectedRecordId(entityId)?.let { recordId ->
                    HydraActionArguments.Update(
                        recordId = recordId,
                        values = formValues(entityId)
                    )
                }
            }

            is LocalDeleteAction -> {
                selectedRecordId(entityId)?.let { recordId ->
                    HydraActionArguments.Delete(
                        recordId = recordId
                    )
                }
            }

            is NavigateAction,
            is ShowDialogAction,
            is ClearFormAction,
            is FilterListAction,
            is SortListAction -> HydraActionArguments.None
        }
    }

    // As a side effect, a missing selection records UNKNOWN_RECORD, which is the error callers
    // leave in place when they get null.
    private fun selectedRecordId(entityId: String): String? {
        return _state.value
            .renderContext
            .selectedRecordIds[entityId]
            ?: run {
                reject(
                    code = HydraActionErrorCode.UNKNOWN_RECORD,
                    path = "recordId",
                    message = "No record is selected"
                )

                null
            }
    }

    // Collects the entity's form in schema field order, keyed by field id. An unknown entity
    // yields an empty map.
    private fun formValues(
        entityId: String
    ): Map<String, HydraRecordValue> {
        val entity = document.entity(entityId)
            ?: return emptyMap()

        val renderContext = _state.value.renderContext

        // Fields with no form value, or whose value cannot convert to the field type, are left out
        // rather than failing the request. For example, 2.5 entered in an INTEGER field is
        // dropped, while 3 in a DECIMAL field becomes Decimal 3.0.
        return entity.fields.mapNotNull { field ->
            val value = renderContext.fieldValues[
                HydraFieldRef(
                    entityId = entityId,
                    fieldId = field.id
                )
            ] ?: return@mapNotNull null

            value
                .toRecordValue(
                    type = field.type,
                    localeTag = renderContext.localeTag
                )
                ?.let { field.id to it }
        }.toMap()
    }

    // Turns a successful result into state changes. Each branch bumps outcomeSequence or
    // noticeSequence so collectors can react even when the visible data is unchanged.
    private fun applyOutcome(
        outcome: HydraActionOutcome
    ) {
        when (outcome) {
            is HydraActionOutcome.RecordCreated -> {
                // A created record is appended, then the form resets to defaults so the next save
                // starts from a blank form.
                acceptRecord(outcome.record)
                clearSelection(outcome.record.entityId)
                notify(HydraRuntimeNotice.SAVED)
            }

            is HydraActionOutcome.RecordRead -> {
                // A read fills the form from the stored record; the selection already names it, so
                // it is not touched.
                acceptRecord(
                    record = outcome.record,
                    populateForm = true
                )
            }

            is HydraActionOutcome.RecordUpdated -> {
                acceptRecord(
                    record = outcome.record,
                    populateForm = true
                )
                notify(HydraRuntimeNotice.UPDATED)
            }

            is HydraActionOutcome.RecordDeleted -> {
                // The deleted record's entity is found by scanning the selections, and only a
                // selected record's form is reset; deleting an unselected record leaves every form
                // as it is.
                val selectedEntityId = _state.value
                    .renderContext
                    .selectedRecordIds
                    .entries
                    .firstOrNull { (_, recordId) ->
                        recordId == outcome.recordId
                    }
                    ?.key

                // The id is removed from every entity's list. A latestRecordIds entry pointing at
                // it is dropped, not moved back to the previous record.
                update { current ->
                    current.copy(
                        renderContext =
                            current.renderContext.copy(
                                recordsByEntity =
                                    current.renderContext
                                        .recordsByEntity
                                        .mapValues { (_, records) ->
                                            records.filterNot { record ->
                                                record.recordId ==
                                                    outcome.recordId
                                            }
                                        }
                            ),
                        latestRecordIds =
                            current.latestRecordIds.filterValues { recordId ->
                                recordId != outcome.recordId
                            },
                    outcomeSequence = current.outcomeSequence + 1L
                    )
                }

                // The reset runs after the list update, and the DELETED notice comes last.
                selectedEntityId?.let(::clearSelection)
                notify(HydraRuntimeNotice.DELETED)
            }

            is HydraActionOutcome.RecordsFiltered -> {
                // Replaces the entity's list with the filtered records; selections and form values
                // stay as they are.
                acceptRecords(outcome.entityId, outcome.records)
            }

            is HydraActionOutcome.RecordsSorted -> {
                acceptRecords(outcome.entityId, outcome.records)
            }

            is HydraActionOutcome.EffectProduced -> {
                when (val effect = outcome.effect) {
                    is HydraActionEffect.NavigateInternal -> {
                        // navigate checks the target again, so an effect naming an unknown screen
                        // sets lastError instead of moving.
                        navigate(effect.screenId)
                    }

                    is HydraActionEffect.ShowDialog -> {
                        // A new dialog replaces any dialog still shown, whether or not it was
                        // dismissed.
                        update { current ->
                            current.copy(
                            dialog =
                                HydraRuntimeDialog(
                                    title = effect.title,
                                    message = effect.message
                                ),
                            outcomeSequence = current.outcomeSequence + 1L
                            )
                        }
                    }

                    is HydraActionEffect.ClearForm -> {
                        // Unlike clearSelection, this leaves the form empty rather than at its
                        // defaults and keeps the selection.
                        clearEntity(effect.entityId)
                    }
                }
            }
        }
    }

    // Upserts one record and marks it as the entity's latest. With populateForm true, the form is
    // also refilled from the record.
    private fun acceptRecord(
        record: HydraRecord,
        populateForm: Boolean = false
    ) {
        val renderRecord = record.toRenderRecord()

        // A record with an existing id moves to the end: updating r1 in the list r1, r2, r3 gives
        // r2, r3 and the new r1, matching how initialize takes the last record as latest.
        update { current ->
            val records = current
                .renderContext
                .recordsByEntity[record.entityId]
                .orEmpty()
                .filterNot { it.recordId == record.recordId } +
                    renderRecord

            // Filling the form replaces every value of the entity, including fields the record
            // lacks, in the same way as reduceRecordSelection.
            val fieldValues =
                if (populateForm) {
                    current.renderContext.fieldValues
                        .filterKeys { it.entityId != record.entityId } +
                        record.toFieldValues()
                } else {
                    current.renderContext.fieldValues
                }

            current.copy(
                renderContext =
                    current.renderContext.copy(
                        recordsByEntity =
                            current.renderContext
                                .recordsByEntity +
                                (record.entityId to records),
                        fieldValues = fieldValues
                    ),
                latestRecordIds = current.latestRecordIds + (
                    record.entityId to record.recordId
                ),
                lastError = null,
                outcomeSequence = current.outcomeSequence + 1L
            )
        }
    }

    // The entity comes from the outcome, so an empty result empties the entity's list. The outcome
    // sequence grows on every outcome, so a result equal to the current state still emits a new
    // value.
    private fun acceptRecords(
        entityId: String,
        records: List<HydraRecord>
    ) {
        // Selections are not checked against the new list, so a selected record that the result
        // drops stays selected and its form values remain.
        update { current ->
            current.copy(
                renderContext =
                    current.renderContext.copy(
                        recordsByEntity =
                            current.renderContext
                                .recordsByEntity +
                                (
                                    entityId to
                                        records.map { record ->
                                            record.toRenderRecord()
                                        }
                                )
                    ),
                lastError = null,
                outcomeSequence = current.outcomeSequence + 1L
            )
        }
    }

    // Removes only this entity's form values; other entities, records and selections keep their
    // state.
    private fun clearEntity(entityId: String) {
        update { current ->
            val renderContext = current.renderContext

            current.copy(
                renderContext = renderContext.copy(
                    fieldValues =
                        renderContext
                            .fieldValues
                            .filterKeys { it.entityId != entityId }
                ),
                lastError = null,
                outcomeSequence = current.outcomeSequence + 1L
            )
        }
    }

    // noticeSequence grows on every call, so saving twice in a row still shows the SAVED notice
    // twice.
    private fun notify(notice: HydraRuntimeNotice) {
        update { current ->
            current.copy(
                notice = notice,
                noticeSequence = current.noticeSequence + 1L
            )
        }
    }

    // Records a user-facing error and changes nothing else, leaving busy, the lock and the
    // sequences alone.
    private fun reject(
        code: HydraActionErrorCode,
        path: String,
        message: String
    ) {
        update {
            it.copy(
                lastError = HydraActionError(
                    code = code,
                    path = path,
                    safeMessage = message
                )
            )
        }
    }

    // Every state change in the class passes through here. The transform always sees the latest
    // value, so successive updates within one event build on each other.
    private inline fun update(
        transform: (HydraRuntimeState) -> HydraRuntimeState
    ) {
        _state.value = transform(_state.value)
    }
}

/**
 * Null is always accepted, because it clears the field. Numeric kinds are accepted across types
 * here: INTEGER also takes Number, and a non-whole Number is dropped later in toRecordValue.
 * Text-based types, dates included, check only the kind here, not the format.
 */
internal fun HydraField.accepts(value: HydraRenderValue?): Boolean = when (value) {
    null -> true
    else -> when (type) {
        HydraFieldType.TEXT,
        HydraFieldType.MULTILINE_TEXT,
        HydraFieldType.DATE,
        HydraFieldType.DATETIME,
        HydraFieldType.ENUM,
        HydraFieldType.STATUS -> value is HydraRenderValue.Text

        HydraFieldType.INTEGER -> value is HydraRenderValue.Integer || value is HydraRenderValue.Number
        HydraFieldType.DECIMAL,
        HydraFieldType.CURRENCY,
        HydraFieldType.PERCENT -> value is HydraRenderValue.Number || value is HydraRenderValue.Integer

        HydraFieldType.BOOLEAN -> value is HydraRenderValue.Boolean
    }
}

/**
 * Converts a form value into the record value for a field type, or returns null when the kind does
 * not match so formValues leaves the field out.
 */
internal fun HydraRenderValue.toRecordValue(
    type: HydraFieldType,
    localeTag: String,
): HydraRecordValue? = when (type) {
    HydraFieldType.TEXT -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::Text)
    HydraFieldType.MULTILINE_TEXT -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::MultilineText)
    // The date is normalized for the session's locale; when normalization returns null, the raw
    // text is passed on unchanged for request validation to judge.
    HydraFieldType.DATE -> (this as? HydraRenderValue.Text)?.value?.let {
        HydraRecordValue.Date(HydraDateInput.normalizeDate(it, localeTag) ?: it)
    }
    HydraFieldType.DATETIME -> (this as? HydraRenderValue.Text)?.value?.let {
        HydraRecordValue.DateTime(HydraDateInput.normalizeDateTime(it, localeTag) ?: it)
    }
    HydraFieldType.ENUM -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::Enum)
    HydraFieldType.STATUS -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::Status)
    HydraFieldType.INTEGER -> when (this) {
        is HydraRenderValue.Integer -> HydraRecordValue.Integer(value)
        // Only finite whole numbers convert to an integer value.
        is HydraRenderValue.Number -> if (value.isFinite() && value % 1.0 == 0.0) {
            // For example, 12.0 becomes Integer 12, while 12.5 or an infinite value yields null
            // and the field is left out of the saved values.
            HydraRecordValue.Integer(value.toLong())
        } else {
            null
        }
        else -> null
    }
    // DECIMAL, CURRENCY and PERCENT share number(), so they accept the same inputs and drop the
    // same ones.
    HydraFieldType.DECIMAL -> number()?.let(HydraRecordValue::Decimal)
    HydraFieldType.CURRENCY -> number()?.let(HydraRecordValue::Currency)
    HydraFieldType.PERCENT -> number()?.let(HydraRecordValue::Percent)
    HydraFieldType.BOOLEAN -> (this as? HydraRenderValue.Boolean)?.value?.let(HydraRecordValue::Boolean)
}

/**
 * Widens integers to Double and drops NaN and infinite numbers, so a non-finite Number never
 * reaches a record.
 */
private fun HydraRenderValue.number(): Double? = when (this) {
    is HydraRenderValue.Number -> value.takeIf { it.isFinite() }
    is HydraRenderValue.Integer -> value.toDouble()
    else -> null
}

/**
 * Maps stored values onto the three render kinds. Dates and datetimes render as their ISO 8601
 * text, and enums and statuses as their option id, so feeding them back through toRecordValue
 * rebuilds the same record types.
 */
private fun HydraRecordValue.toRenderValue(): HydraRenderValue = when (this) {
    is HydraRecordValue.Text -> HydraRenderValue.Text(value)
    is HydraRecordValue.MultilineText -> HydraRenderValue.Text(value)
    is HydraRecordValue.Integer -> HydraRenderValue.Integer(value)
    is HydraRecordValue.Decimal -> HydraRenderValue.Number(value)
    is HydraRecordValue.Boolean -> HydraRenderValue.Boolean(value)
    is HydraRecordValue.Date -> HydraRenderValue.Text(iso8601)
    is HydraRecordValue.DateTime -> HydraRenderValue.Text(iso8601)
    is HydraRecordValue.Enum -> HydraRenderValue.Text(optionId)
    is HydraRecordValue.Status -> HydraRenderValue.Text(optionId)
    is HydraRecordValue.Currency -> HydraRenderValue.Number(value)
    is HydraRecordValue.Percent -> HydraRenderValue.Number(value)
}

/**
 * Converts every stored value, so a render record has the same field ids as the stored record.
 */
internal fun HydraRecord.toRenderRecord(): HydraRenderRecord = HydraRenderRecord(
    recordId = recordId,
    entityId = entityId,
    values = values.mapValues { (_, value) -> value.toRenderValue() },
)

/**
 * Keys are built from the record's own entity, which lets acceptRecord swap out exactly that
 * entity's form values.
 */
internal fun HydraRecord.toFieldValues(): Map<HydraFieldRef, HydraRenderValue> = values.entries.associate { (fieldId, value) ->
    HydraFieldRef(entityId = entityId, fieldId = fieldId) to value.toRenderValue()
}

/**
 * Builds the defaults for all entities, then keeps those of one entity.
 */
internal fun ValidatedHydraDocument.defaultRenderValuesFor(entityId: String): Map<HydraFieldRef, HydraRenderValue> =
    defaultRenderValues().filterKeys { ref -> ref.entityId == entityId }

/**
 * Fields whose schema declares no default value get no entry, so their form value starts empty.
 */
internal fun ValidatedHydraDocument.defaultRenderValues(): Map<HydraFieldRef, HydraRenderValue> =
    schema.entities.flatMap { entity ->
        entity.fields.mapNotNull { field ->
            field.defaultValue?.toRenderValue()?.let {
                HydraFieldRef(entityId = entity.id, fieldId = field.id) to it
            }
        }
    }.toMap()

/**
 * Maps each schema default kind to the matching render kind, so defaults pass the same accepts
 * checks as user input.
 */
private fun HydraValue.toRenderValue(): HydraRenderValue = when (this) {
    is TextValue -> HydraRenderValue.Text(value)
    is IntegerValue -> HydraRenderValue.Integer(value)
    is DecimalValue -> HydraRenderValue.Number(value)
    is BooleanValue -> HydraRenderValue.Boolean(value)
}

/**
 * True when any screen's tree holds a component with this id that also satisfies the predicate.
 */
internal fun ValidatedHydraDocument.hasComponent(
    id: String,
    predicate: (HydraComponent) -> Boolean,
): Boolean = schema.screens.any { screen -> screen.root.findComponent(id, predicate) }

/**
 * Depth-first search of a component tree. A ListComponent is searched through its item template,
 * and component types without a branch are treated as leaves.
 */
private fun HydraComponent.findComponent(
    id: String,
    predicate: (HydraComponent) -> Boolean,
): Boolean {
    // A match stops the search in this node's subtree, so its children are not searched. If the
    // matching node fails the predicate, the callers' any calls keep searching sibling branches
    // and later screens.
    if (this.id == id) return predicate(this)
    return when (this) {
        is ListComponent -> listOf(item).any { it.findComponent(id, predicate) }
        is ColumnComponent -> children.any { it.findComponent(id, predicate) }
        is RowComponent -> children.any { it.findComponent(id, predicate) }
        is CardComponent -> children.any { it.findComponent(id, predicate) }
        is ListItemComponent -> children.any { it.findComponent(id, predicate) }
        else -> false
    }
}
