package com.jalrofen.hydrapocket.core.runtime

import com.jalrofen.hydrapocket.core.actions.model.HydraRecord
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.validation.HydraDateInput
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderRecord
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.schema.model.BooleanValue
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DecimalValue
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraValue
import com.jalrofen.hydrapocket.core.schema.model.IntegerValue
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.TextValue
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

/**
 * A null value passes for every field type, so an absent value is never rejected here.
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

        // A Number passes here, but toRecordValue still turns a fractional or non-finite Number
        // into null, so passing this check does not guarantee conversion.
        HydraFieldType.INTEGER -> value is HydraRenderValue.Integer || value is HydraRenderValue.Number
        // Integer values pass too, since number() widens them to Double.
        HydraFieldType.DECIMAL,
        HydraFieldType.CURRENCY,
        HydraFieldType.PERCENT -> value is HydraRenderValue.Number || value is HydraRenderValue.Integer

        HydraFieldType.BOOLEAN -> value is HydraRenderValue.Boolean
    }
}

internal fun HydraRenderValue.toRecordValue(
    type: HydraFieldType,
    localeTag: String,
): HydraRecordValue? = when (type) {
    HydraFieldType.TEXT -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::Text)
    HydraFieldType.MULTILINE_TEXT -> (this as? HydraRenderValue.Text)?.value?.let(HydraRecordValue::MultilineText)
    HydraFieldType.DATE -> (this as? HydraRenderValue.Text)?.value?.let {
        // If the text cannot be normalized for localeTag, the raw text is stored unchanged.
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
            // For example, 3.0 becomes 3 and 3.5 becomes null. Kotlin's toLong clamps values
            // outside the Long range to Long.MIN_VALUE or Long.MAX_VALUE.
            HydraRecordValue.Integer(value.toLong())
        } else {
            null
        }
        else -> null
    }
    HydraFieldType.DECIMAL -> number()?.let(HydraRecordValue::Decimal)
    HydraFieldType.CURRENCY -> number()?.let(HydraRecordValue::Currency)
    HydraFieldType.PERCENT -> number()?.let(HydraRecordValue::Percent)
    HydraFieldType.BOOLEAN -> (this as? HydraRenderValue.Boolean)?.value?.let(HydraRecordValue::Boolean)
}

/**
 * NaN and infinities give null, so they are never stored as numeric record values.
 */
private fun HydraRenderValue.number(): Double? = when (this) {
    is HydraRenderValue.Number -> value.takeIf { it.isFinite() }
    is HydraRenderValue.Integer -> value.toDouble()
    else -> null
}

/**
 * Dates become their iso8601 text and enums or statuses become their option id. Reading them back
 * needs the field type passed to toRecordValue.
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

internal fun HydraRecord.toRenderRecord(): HydraRenderRecord = HydraRenderRecord(
    recordId = recordId,
    entityId = entityId,
    values = values.mapValues { (_, value) -> value.toRenderValue() },
)

/**
 * Every key carries this record's entityId.
 */
internal fun HydraRecord.toFieldValues(): Map<HydraFieldRef, HydraRenderValue> = values.entries.associate { (fieldId, value) ->
    HydraFieldRef(entityId = entityId, fieldId = fieldId) to value.toRenderValue()
}

/**
 * This builds defaults for all entities before filtering to one.
 */
internal fun ValidatedHydraDocument.defaultRenderValuesFor(entityId: String): Map<HydraFieldRef, HydraRenderValue> =
    defaultRenderValues().filterKeys { ref -> ref.entityId == entityId }

internal fun ValidatedHydraDocument.defaultRenderValues(): Map<HydraFieldRef, HydraRenderValue> =
    schema.entities.flatMap { entity ->
        entity.fields.mapNotNull { field ->
            field.defaultValue?.toRenderValue()?.let {
                // Fields without a defaultValue are left out. On a duplicate ref, toMap keeps the
                // last one.
                HydraFieldRef(entityId = entity.id, fieldId = field.id) to it
            }
        }
    }.toMap()

private fun HydraValue.toRenderValue(): HydraRenderValue = when (this) {
    is TextValue -> HydraRenderValue.Text(value)
    is IntegerValue -> HydraRenderValue.Integer(value)
    is DecimalValue -> HydraRenderValue.Number(value)
    is BooleanValue -> HydraRenderValue.Boolean(value)
}

internal fun ValidatedHydraDocument.hasComponent(
    id: String,
    predicate: (HydraComponent) -> Boolean,
): Boolean = schema.screens.any { screen -> screen.root.findComponent(id, predicate) }

private fun HydraComponent.findComponent(
    id: String,
    predicate: (HydraComponent) -> Boolean,
): Boolean {
    // On an id match, the predicate decides the result and this component's children are not
    // searched.
    if (this.id == id) return predicate(this)
    // Only container components are descended into. A ListComponent's single item template is
    // searched, and other components count as no match.
    return when (this) {
        is ListComponent -> listOf(item).any { it.findComponent(id, predicate) }
        is ColumnComponent -> children.any { it.findComponent(id, predicate) }
        is RowComponent -> children.any { it.findComponent(id, predicate) }
        is CardComponent -> children.any { it.findComponent(id, predicate) }
        is ListItemComponent -> children.any { it.findComponent(id, predicate) }
        else -> false
    }
}
