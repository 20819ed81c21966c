/*
 * Runs one validated action request against its document and the record store in the context, and
 * returns either a success outcome or a coded failure with a path and message. execute first
 * checks the current screen, then dispatches on the action type. The record handlers look up the
 * entity, validate the incoming values, call the store and check the records it returns again.
 * Filter and sort resolve their ids against the screen's definitions, load one entity's records
 * through listRecords and then match or order them in memory with the shared value helpers. Store
 * failures become action error codes in storeFailure, and every other exception except
 * cancellation becomes one generic internal failure.
 */
package com.jalrofen.hydrapocket.core.actions.engine

import com.jalrofen.hydrapocket.core.actions.model.HydraActionArguments
import com.jalrofen.hydrapocket.core.actions.model.HydraActionContext
import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.policy.HydraActionLimits
import com.jalrofen.hydrapocket.core.actions.policy.HydraRecordIdPolicy
import com.jalrofen.hydrapocket.core.actions.request.ValidatedHydraActionRequest
import com.jalrofen.hydrapocket.core.actions.result.HydraActionEffect
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.result.HydraActionOutcome
import com.jalrofen.hydrapocket.core.actions.result.HydraActionResult
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreFailure
import com.jalrofen.hydrapocket.core.actions.store.HydraStoreResult
import com.jalrofen.hydrapocket.core.actions.validation.HydraMutationValidation
import com.jalrofen.hydrapocket.core.actions.validation.HydraPatchValidation
import com.jalrofen.hydrapocket.core.actions.validation.HydraRecordValidator
import com.jalrofen.hydrapocket.core.schema.model.BooleanValue
import com.jalrofen.hydrapocket.core.schema.model.ClearFormAction
import com.jalrofen.hydrapocket.core.schema.model.DecimalValue
import com.jalrofen.hydrapocket.core.schema.model.FilterListAction
import com.jalrofen.hydrapocket.core.schema.model.HydraFilter
import com.jalrofen.hydrapocket.core.schema.model.HydraFilterOperator
import com.jalrofen.hydrapocket.core.schema.model.HydraSortDirection
import com.jalrofen.hydrapocket.core.schema.model.HydraValue
import com.jalrofen.hydrapocket.core.schema.model.IntegerValue
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NavigateAction
import com.jalrofen.hydrapocket.core.schema.model.ShowDialogAction
import com.jalrofen.hydrapocket.core.schema.model.SortListAction
import com.jalrofen.hydrapocket.core.schema.model.TextValue

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException

/**
 * The only field is the validator; everything else a handler needs arrives per call through the
 * request and the context.
 */
class HydraActionEngine {
    /**
     * Used for three checks: new values on save, patches on update, and records read back from the
     * store.
     */
    private val recordValidator = HydraRecordValidator()

    /**
     * Returns a result instead of throwing for every exception except cancellation. The argument
     * casts below assume each action arrives with its matching arguments subtype; a mismatched
     * pair throws ClassCastException, which the catch-all turns into STORE_FAILURE_INTERNAL.
     */
    suspend fun execute(
        request: ValidatedHydraActionRequest,
        context: HydraActionContext,
    ): HydraActionResult =
        try {
            // A null current screen skips the check; a non-null id must name a screen in the
            // document before any action runs.
            val currentScreen = context.currentScreenId
            if (currentScreen != null && request.document.screen(currentScreen) == null) {
                failure(
                    HydraActionErrorCode.INVALID_NAVIGATION_TARGET,
                    "currentScreenId",
                    "Current screen is not part of the document",
                )
            } else {
                // The when is used as an expression with no else branch, so it must cover every
                // action type; a new action type needs a branch here before the code compiles.
                when (val action = request.action) {
                    is LocalSaveAction -> save(
                        request = request,
                        action = action,
                        arguments = request.arguments as HydraActionArguments.Save,
                        context = context,
                    )
                    is LocalReadAction -> read(
                        request = request,
                        action = action,
                        arguments = request.arguments as HydraActionArguments.Read,
                        context = context,
                    )
                    is LocalUpdateAction -> update(
                        request = request,
                        action = action,
                        arguments = request.arguments as HydraActionArguments.Update,
                        context = context,
                    )
                    is LocalDeleteAction -> delete(
                        request = request,
                        action = action,
                        arguments = request.arguments as HydraActionArguments.Delete,
                        context = context,
                    )
                    is NavigateAction -> navigate(request, action)
                    is ShowDialogAction -> success(
                        HydraActionOutcome.EffectProduced(
                            HydraActionEffect.ShowDialog(action.title, action.message),
                        ),
                    )
                    is ClearFormAction -> clearForm(request, action)
                    is FilterListAction -> filter(request, action, context)
                    is SortListAction -> sort(request, action, context)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; without this branch the
            // Exception catch below would swallow it and report a failure instead.
            throw error
        } catch (_: Exception) {
            // Catches everything else, including date parse errors raised inside compare during a
            // filter or sort, and reports all of them with the same code and message.
            failure(
                HydraActionErrorCode.STORE_FAILURE_INTERNAL,
                "action",
                "Action could not be completed",
            )
        }

    /**
     * Validates the values first, then generates an id, then creates the record, so the id
     * generator runs only for input that passed validation.
     */
    private suspend fun save(
        request: ValidatedHydraActionRequest,
        action: LocalSaveAction,
        arguments: HydraActionArguments.Save,
        context: HydraActionContext,
    ): HydraActionResult {
        val entity = request.document.entity(action.entityId)
            ?: return failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "action.entityId",
                "Entity does not exist",
            )
        // An invalid result returns the validator's own error unchanged; a valid result supplies
        // the values that get stored.
        val values = when (val validation = recordValidator.validateSave(entity, arguments.values)) {
            is HydraMutationValidation.Invalid -> return HydraActionResult.Failure(validation.error)
            is HydraMutationValidation.Valid -> validation.values
        }
        val recordId = context.idGenerator.nextId()
        // The generated id is checked before the store sees it. A failure is reported as internal
        // because the id did not come from the caller.
        if (!HydraRecordIdPolicy.isSafe(recordId)) {
            return failure(
                HydraActionErrorCode.STORE_FAILURE_INTERNAL,
                "recordId",
                "Generated record id is invalid",
            )
        }
        val record = HydraRecord(
            recordId = recordId,
            documentId = request.documentId,
            entityId = action.entityId,
            values = values,
        )
        // The outcome carries the record the store returned, not the local record built above.
        return when (val result = context.store.create(record)) {
            is HydraStoreResult.Failure -> storeFailure(result.reason)
            is HydraStoreResult.Success -> success(HydraActionOutcome.RecordCreated(result.value))
        }
    }

    private suspend fun read(
        request: ValidatedHydraActionRequest,
        action: LocalReadAction,
        arguments: HydraActionArguments.Read,
        context: HydraActionContext,
    ): HydraActionResult {
        if (request.document.entity(action.entityId) == null) {
            return failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "action.entityId",
                "Entity does not exist",
            )
        }
        // The record id from the arguments goes to the store as given; the store reports whether
        // it exists.
        return when (val result = context.store.read(request.documentId, action.entityId, arguments.recordId)) {
            is HydraStoreResult.Failure -> storeFailure(result.reason)
            is HydraStoreResult.Success -> {
                // validateStoredRecord returns null when the record passes, so the elvis yields
                // success; otherwise its failure is returned in place of the read.
                validateStoredRecord(request, action.entityId, result.value)
                    ?: success(HydraActionOutcome.RecordRead(result.value))
            }
        }
    }

    private suspend fun update(
        request: ValidatedHydraActionRequest,
        action: LocalUpdateAction,
        arguments: HydraActionArguments.Update,
        context: HydraActionContext,
    ): HydraActionResult {
        val entity = request.document.entity(action.entityId)
            ?: return failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "action.entityId",
                "Entity does not exist",
            )
        // The patch is validated against the entity definition before the store applies it.
        val patch = when (val validation = recordValidator.validateUpdatePatch(entity, arguments.values)) {
            is HydraPatchValidation.Invalid -> return HydraActionResult.Failure(validation.error)
            is HydraPatchValidation.Valid -> validation.patch
        }
        // The store applies the patch and returns the resulting record, which is then checked the
        // same way as a read.
        return when (
            val result = context.store.updateAtomically(
                request.documentId,
                action.entityId,
                arguments.recordId,
                patch,
            )
        ) {
            is HydraStoreResult.Failure -> storeFailure(result.reason)
            is HydraStoreResult.Success -> {
                validateStoredRecord(request, action.entityId, result.value)
                    ?: success(HydraActionOutcome.RecordUpdated(result.value))
            }
        }
    }

    private suspend fun delete(
        request: ValidatedHydraActionRequest,
        action: LocalDeleteAction,
        arguments: HydraActionArguments.Delete,
        context: HydraActionContext,
    ): HydraActionResult {
        if (request.document.entity(action.entityId) == null) {
            return failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "action.entityId",
                "Entity does not exist",
            )
        }
        // On success the outcome echoes the requested id, because the store result carries no
        // record here.
        return when (val result = context.store.delete(request.documentId, action.entityId, arguments.recordId)) {
            is HydraStoreResult.Failure -> storeFailure(result.reason)
            is HydraStoreResult.Success -> success(HydraActionOutcome.RecordDeleted(arguments.recordId))
        }
    }

    /**
     * Produces an effect only; nothing is read or written. The target screen must exist in the
     * document.
     */
    private fun navigate(
        request: ValidatedHydraActionRequest,
        action: NavigateAction,
    ): HydraActionResult =
        if (request.document.screen(action.screenId) != null) {
            success(HydraActionOutcome.EffectProduced(HydraActionEffect.NavigateInternal(action.screenId)))
        } else {
            failure(
                HydraActionErrorCode.INVALID_NAVIGATION_TARGET,
                "action.screenId",
                "Navigation target is invalid",
            )
        }

    /**
     * Only checks that the entity exists and then emits a clear-form effect for it.
     */
    private fun clearForm(
        request: ValidatedHydraActionRequest,
        action: ClearFormAction,
    ): HydraActionResult =
        if (request.document.entity(action.entityId) != null) {
            success(HydraActionOutcome.EffectProduced(HydraActionEffect.ClearForm(action.entityId)))
        } else {
            failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "action.entityId",
                "Entity does not exist",
            )
        }

    private suspend fun filter(
        request: ValidatedHydraActionRequest,
        action: FilterListAction,
        context: HydraActionContext,
    ): HydraActionResult {
        // Rejects an empty selection as well as one longer than MAX_FILTERS_PER_ACTION.
        if (action.filterIds.isEmpty() || action.filterIds.size > HydraActionLimits.MAX_FILTERS_PER_ACTION) {
            return failure(
                HydraActionErrorCode.INVALID_FILTER,
                "action.filterIds",
                "Filter selection is invalid",
            )
        }
        // Filter ids are resolved only against this screen's own filter definitions.
        val screen = request.document.screen(action.screenId)
            ?: return failure(
                HydraActionErrorCode.INVALID_FILTER,
                "action.screenId",
                "Filter screen is invalid",
            )
        // map is inline, so the return inside the lambda leaves filter itself at the first id with
        // no definition on the screen. Filters keep the order of filterIds.
        val filters = action.filterIds.map { id ->
            screen.filters.firstOrNull { it.id == id }
                ?: return failure(
                    HydraActionErrorCode.INVALID_FILTER,
                    "action.filterIds",
                    "Filter does not exist",
                )
        }
        // Every selected filter must point at fields of one entity. For example, one filter on a
        // field of entity A and one on entity B give a set of size 2 and fail.
        val entityIds = filters.map { it.field.entityId }.toSet()
        if (entityIds.size != 1) {
            return failure(
                HydraActionErrorCode.INVALID_FILTER,
                "action.filterIds",
                "Filters must target one entity",
            )
        }
        val entityId = entityIds.single()
        val records = when (val listed = listRecords(request, context, entityId)) {
            is RecordListResult.Failure -> return listed.result
            is RecordListResult.Ready -> listed.records
        }
        // A record must satisfy all filters. A field missing from a record's values reaches
        // matches as null.
        val matching = records.filter { record ->
            filters.all { filter -> matches(record.values[filter.field.fieldId], filter) }
        }
        // The result cap applies after matching, so up to MAX_RECORDS_PROCESSED records may be
        // scanned while at most MAX_RESULTS are returned.
        if (matching.size > HydraActionLimits.MAX_RESULTS) {
            return failure(
                HydraActionErrorCode.LIMIT_EXCEEDED,
                "results",
                "Filter result exceeds safe limit",
            )
        }
        return success(HydraActionOutcome.RecordsFiltered(action.screenId, matching, entityId))
    }

    private suspend fun sort(
        request: ValidatedHydraActionRequest,
        action: SortListAction,
        context: HydraActionContext,
    ): HydraActionResult {
        if (action.sortIds.isEmpty() || action.sortIds.size > HydraActionLimits.MAX_SORTS_PER_ACTION) {
            return failure(
                HydraActionErrorCode.INVALID_SORT,
                "action.sortIds",
                "Sort selection is invalid",
            )
        }
        // As with filters, sort ids are looked up only in this screen's sort definitions.
        val screen = request.document.screen(action.screenId)
            ?: return failure(
                HydraActionErrorCode.INVALID_SORT,
                "action.screenId",
                "Sort screen is invalid",
            )
        val sorts = action.sortIds.map { id ->
            screen.sorts.firstOrNull { it.id == id }
                ?: return failure(
                    HydraActionErrorCode.INVALID_SORT,
                    "action.sortIds",
                    "Sort does not exist",
                )
        }
        val entityIds = sorts.map { it.field.entityId }.toSet()
        if (entityIds.size != 1) {
            return failure(
                HydraActionErrorCode.INVALID_SORT,
                "action.sortIds",
                "Sorts must target one entity",
            )
        }
        val entityId = entityIds.single()
        val records = when (val listed = listRecords(request, context, entityId)) {
            is RecordListResult.Failure -> return listed.result
            is RecordListResult.Ready -> listed.records
        }
        // A sort returns every listed record, so the result cap is checked on the whole list
        // before sorting.
        if (records.size > HydraActionLimits.MAX_RESULTS) {
            return failure(
                HydraActionErrorCode.LIMIT_EXCEEDED,
                "results",
                "Sort result exceeds safe limit",
            )
        }
        // Sort keys are applied in order: the first key whose comparison is non-zero decides, and
        // 0 means all keys tie. With keys status ASC then date DESC, records with the same status
        // are ordered by date, newest first; sortedWith is stable, so full ties keep the order the
        // store gave.
        val comparator = Comparator<HydraRecord> { left, right ->
            sorts.firstNotNullOfOrNull { sort ->
                compareNullable(
                    left = left.values[sort.field.fieldId],
                    right = right.values[sort.field.fieldId],
                    direction = sort.direction,
                ).takeIf { it != 0 }
            } ?: 0
        }
        return success(HydraActionOutcome.RecordsSorted(action.screenId, records.sortedWith(comparator), entityId))
    }

    /**
     * Shared by filter and sort. Either returns every record of the entity, each one checked, or
     * returns a finished failure result that the caller hands back unchanged.
     */
    private suspend fun listRecords(
        request: ValidatedHydraActionRequest,
        context: HydraActionContext,
        entityId: String,
    ): RecordListResult {
        if (request.document.entity(entityId) == null) {
            return RecordListResult.Failure(
                failure(
                    HydraActionErrorCode.UNKNOWN_ENTITY,
                    "action",
                    "Entity does not exist",
                ),
            )
        }
        val records = when (val result = context.store.list(request.documentId, entityId)) {
            is HydraStoreResult.Failure -> return RecordListResult.Failure(storeFailure(result.reason))
            is HydraStoreResult.Success -> result.value
        }
        // The size cap is checked before any record is validated, so an oversized list fails
        // without per-record work.
        if (records.size > HydraActionLimits.MAX_RECORDS_PROCESSED) {
            return RecordListResult.Failure(
                failure(
                    HydraActionErrorCode.LIMIT_EXCEEDED,
                    "records",
                    "Dataset exceeds safe processing limit",
                ),
            )
        }
        // The first record that fails validation fails the whole listing; no partial list is
        // returned.
        for (record in records) {
            validateStoredRecord(request, entityId, record)?.let { return RecordListResult.Failure(it) }
        }
        return RecordListResult.Ready(records)
    }

    /**
     * Returns null when the record is acceptable and a failure result otherwise, which is why
     * callers use it with the elvis operator.
     */
    private fun validateStoredRecord(
        request: ValidatedHydraActionRequest,
        entityId: String,
        record: HydraRecord,
    ): HydraActionResult? {
        // The namespace check runs before content checks. A record the store returns for another
        // document or entity is refused even if its values are valid.
        if (record.documentId != request.documentId || record.entityId != entityId) {
            return failure(
                HydraActionErrorCode.CROSS_APP_ACCESS_DENIED,
                "record",
                "Record is outside the allowed namespace",
            )
        }
        val entity = request.document.entity(entityId)
            ?: return failure(
                HydraActionErrorCode.UNKNOWN_ENTITY,
                "record.entityId",
                "Entity does not exist",
            )
        // Stored values go through validateStored, separate from the save and patch rules used for
        // incoming data.
        return when (val validation = recordValidator.validateStored(entity, record.values)) {
            is HydraMutationValidation.Invalid -> HydraActionResult.Failure(validation.error)
            is HydraMutationValidation.Valid -> null
        }
    }

    /**
     * Decides whether one record value satisfies one filter; a null value means the record has no
     * value for the field.
     */
    private fun matches(
        actual: HydraRecordValue?,
        filter: HydraFilter,
    ): Boolean =
        when (filter.operator) {
            // Empty means missing or a text form of length zero. Numbers and booleans have no text
            // form, so for example Integer 0 is never empty.
            HydraFilterOperator.IS_EMPTY -> actual == null || actual.isEmpty()
            HydraFilterOperator.IS_NOT_EMPTY -> actual != null && !actual.isEmpty()
            else -> {
                // A filter with no value makes every operator below evaluate to false, NOT_EQUALS
                // included.
                val expected = filter.value?.let { schemaValue(it, actual) } ?: return false
                when (filter.operator) {
                    // The expected value was built in the same variant as actual where schemaValue
                    // allows it, so equality is tested against a like-typed value.
                    HydraFilterOperator.EQUALS -> actual == expected
                    HydraFilterOperator.NOT_EQUALS -> actual != expected
                    // Text operators are case-sensitive. When expected has no text form it becomes
                    // the empty string, and every value with a text form contains and starts with
                    // that.
                    HydraFilterOperator.CONTAINS -> actual?.text()?.contains(expected.text().orEmpty()) == true
                    HydraFilterOperator.STARTS_WITH -> actual?.text()?.startsWith(expected.text().orEmpty()) == true
                    // Ordering operators are false when actual is null or when compare finds the
                    // two kinds incomparable.
                    HydraFilterOperator.GREATER_THAN -> actual?.let { compare(it, expected)?.let { order -> order > 0 } } == true
                    HydraFilterOperator.GREATER_OR_EQUAL -> actual?.let { compare(it, expected)?.let { order -> order >= 0 } } == true
                    HydraFilterOperator.LESS_THAN -> actual?.let { compare(it, expected)?.let { order -> order < 0 } } == true
                    HydraFilterOperator.LESS_OR_EQUAL -> actual?.let { compare(it, expected)?.let { order -> order <= 0 } } == true
                    // Already handled above; listed only to make this inner when exhaustive.
                    HydraFilterOperator.IS_EMPTY,
                    HydraFilterOperator.IS_NOT_EMPTY,
                    -> false
                }
            }
        }

    /**
     * Turns a schema filter value into a record value shaped after the actual value. A text filter
     * compared with a Date field becomes a Date, and a decimal filter compared with a Currency
     * field becomes Currency. Integer and boolean filter values map directly whatever actual is.
     */
    private fun schemaValue(
        value: HydraValue,
        actual: HydraRecordValue?,
    ): HydraRecordValue =
        when (value) {
            is TextValue -> when (actual) {
                is HydraRecordValue.MultilineText -> HydraRecordValue.MultilineText(value.value)
                is HydraRecordValue.Date -> HydraRecordValue.Date(value.value)
                is HydraRecordValue.DateTime -> HydraRecordValue.DateTime(value.value)
                is HydraRecordValue.Enum -> HydraRecordValue.Enum(value.value)
                is HydraRecordValue.Status -> HydraRecordValue.Status(value.value)
                else -> HydraRecordValue.Text(value.value)
            }
            is IntegerValue -> HydraRecordValue.Integer(value.value)
            is DecimalValue -> when (actual) {
                is HydraRecordValue.Currency -> HydraRecordValue.Currency(value.value)
                is HydraRecordValue.Percent -> HydraRecordValue.Percent(value.value)
                else -> HydraRecordValue.Decimal(value.value)
            }
            is BooleanValue -> HydraRecordValue.Boolean(value.value)
        }

    /**
     * Missing values sort last in both directions, because the null checks come before the
     * direction is applied. Kinds that compare cannot order count as equal.
     */
    private fun compareNullable(
        left: HydraRecordValue?,
        right: HydraRecordValue?,
        direction: HydraSortDirection,
    ): Int {
        if (left == null && right == null) return 0
        if (left == null) return 1
        if (right == null) return -1
        val ascending = compare(left, right) ?: 0
        return if (direction == HydraSortDirection.ASC) ascending else -ascending
    }

    /**
     * Returns null when the two values have no common ordering. Example: Integer vs Text has no
     * number pair and Integer has no text form, so null; Integer 5 vs Decimal 5.0 converts both to
     * 5.0 and returns 0.
     */
    private fun compare(
        left: HydraRecordValue?,
        right: HydraRecordValue?,
    ): Int? {
        // Two integers compare on their own values before the Double path below converts them.
        if (left is HydraRecordValue.Integer && right is HydraRecordValue.Integer) {
            return left.value.compareTo(right.value)
        }
        val leftNumber = left.number()
        val rightNumber = right.number()
        if (leftNumber != null && rightNumber != null) return leftNumber.compareTo(rightNumber)
        // Dates and date-times are parsed on every comparison; a value that fails to parse throws,
        // and execute reports that as an internal failure.
        if (left is HydraRecordValue.Date && right is HydraRecordValue.Date) {
            return LocalDate.parse(left.iso8601).compareTo(LocalDate.parse(right.iso8601))
        }
        if (left is HydraRecordValue.DateTime && right is HydraRecordValue.DateTime) {
            return LocalDateTime.parse(left.iso8601).compareTo(LocalDateTime.parse(right.iso8601))
        }
        // Boolean ordering puts false before true.
        if (left is HydraRecordValue.Boolean && right is HydraRecordValue.Boolean) {
            return left.value.compareTo(right.value)
        }
        // The fallback compares text forms by character code, case-sensitive. It also orders mixed
        // kinds that both have text, such as a Date against a Text.
        val leftText = left.text()
        val rightText = right.text()
        return if (leftText != null && rightText != null) leftText.compareTo(rightText) else null
    }

    private fun HydraRecordValue.isEmpty(): Boolean = text()?.isEmpty() == true

    /**
     * Enum and Status expose their option id, so filters and sorts work on ids, not display
     * labels.
     */
    private fun HydraRecordValue?.text(): String? =
        when (this) {
            is HydraRecordValue.Text -> value
            is HydraRecordValue.MultilineText -> value
            is HydraRecordValue.Date -> iso8601
            is HydraRecordValue.DateTime -> iso8601
            is HydraRecordValue.Enum -> optionId
            is HydraRecordValue.Status -> optionId
            else -> null
        }

    /**
     * Currency and Percent count as plain numbers here, so they order against any other numeric
     * variant.
     */
    private fun HydraRecordValue?.number(): Double? =
        when (this) {
            is HydraRecordValue.Integer -> value.toDouble()
            is HydraRecordValue.Decimal -> value
            is HydraRecordValue.Currency -> value
            is HydraRecordValue.Percent -> value
            else -> null
        }

    /**
     * Only NOT_FOUND, ACCESS_DENIED and LIMIT_EXCEEDED keep a specific code. Id problems and all
     * open, read, write, crypto, payload, migration and database failures collapse into
     * STORE_FAILURE_INTERNAL with one message each.
     */
    private fun storeFailure(reason: HydraStoreFailure): HydraActionResult =
        when (reason) {
            HydraStoreFailure.NOT_FOUND -> failure(
                HydraActionErrorCode.UNKNOWN_RECORD,
                "recordId",
                "Record does not exist",
            )
            HydraStoreFailure.ACCESS_DENIED -> failure(
                HydraActionErrorCode.CROSS_APP_ACCESS_DENIED,
                "recordId",
                "Record is outside the allowed namespace",
            )
            HydraStoreFailure.LIMIT_EXCEEDED -> failure(
                HydraActionErrorCode.LIMIT_EXCEEDED,
                "store",
                "Store limit exceeded",
            )
            HydraStoreFailure.INVALID_ID,
            HydraStoreFailure.DUPLICATE_ID,
            -> failure(HydraActionErrorCode.STORE_FAILURE_INTERNAL, "recordId", "Record id could not be used")
            HydraStoreFailure.STORE_OPEN_FAILED,
            HydraStoreFailure.STORE_READ_FAILED,
            HydraStoreFailure.STORE_WRITE_FAILED,
            HydraStoreFailure.STORE_DELETE_FAILED,
            HydraStoreFailure.CRYPTO_KEY_UNAVAILABLE,
            HydraStoreFailure.CRYPTO_KEY_INVALIDATED,
            HydraStoreFailure.CRYPTO_ENCRYPTION_FAILED,
            HydraStoreFailure.CRYPTO_DECRYPTION_FAILED,
            HydraStoreFailure.CRYPTO_AUTHENTICATION_FAILED,
            HydraStoreFailure.PERSISTED_PAYLOAD_UNSUPPORTED,
            HydraStoreFailure.PERSISTED_PAYLOAD_CORRUPT,
            HydraStoreFailure.MIGRATION_REQUIRED,
            HydraStoreFailure.DATABASE_FAILURE_INTERNAL,
            -> failure(HydraActionErrorCode.STORE_FAILURE_INTERNAL, "store", "Local data operation could not be completed")
        }

    private fun success(outcome: HydraActionOutcome): HydraActionResult.Success =
        HydraActionResult.Success(outcome)

    private fun failure(
        code: HydraActionErrorCode,
        path: String,
        message: String,
    ): HydraActionResult.Failure =
        HydraActionResult.Failure(HydraActionError(code, path, message))

    /**
     * Lets listRecords hand back either the records or a finished failure without a nullable pair.
     */
    private sealed interface RecordListResult {
        data class Ready(val records: List<HydraRecord>) : RecordListResult
        data class Failure(val result: HydraActionResult) : RecordListResult
    }
}
