package com.jalrofen.hydrapocket.core.actions.validation

import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.model.ValidatedHydraRecordPatch
import com.jalrofen.hydrapocket.core.actions.policy.HydraActionLimits
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import java.math.BigDecimal
import java.util.Locale

/**
 * Checks record values against an entity's fields: every key names a field, every value has the
 * variant of its field's type and keeps the field's validation rules, and required fields hold a
 * value. The first problem found is returned, with the path "values.<fieldId>".
 */
public class HydraRecordValidator {

    /**
     * A new record must hold every required field.
     */
    public fun validateSave(
        entity: HydraEntity,
        values: Map<String, HydraRecordValue>,
    ): HydraMutationValidation =
        when (val error = check(entity, values, requireAll = true)) {
            null -> HydraMutationValidation.Valid(values.toMap())
            else -> HydraMutationValidation.Invalid(error)
        }

    /**
     * A patch names only the fields it changes, so a required field may be absent; a required
     * field that is present must still hold a value.
     */
    public fun validateUpdatePatch(
        entity: HydraEntity,
        values: Map<String, HydraRecordValue>,
    ): HydraPatchValidation =
        when (val error = check(entity, values, requireAll = false)) {
            null -> HydraPatchValidation.Valid(ValidatedHydraRecordPatch.create(values))
            else -> HydraPatchValidation.Invalid(error)
        }

    /**
     * A stored record is held to the same rules as a new one.
     */
    public fun validateStored(
        entity: HydraEntity,
        values: Map<String, HydraRecordValue>,
    ): HydraMutationValidation = validateSave(entity, values)

    private fun check(
        entity: HydraEntity,
        values: Map<String, HydraRecordValue>,
        requireAll: Boolean,
    ): HydraActionError? {
        val fields = entity.fields.associateBy { it.id }
        values.keys.firstOrNull { it !in fields }?.let {
            return error(HydraActionErrorCode.UNKNOWN_FIELD, it, "Field does not exist")
        }
        for (field in entity.fields) {
            val value = values[field.id]
            if (value == null) {
                if (requireAll && field.required) {
                    return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Required field is missing")
                }
                continue
            }
            checkValue(field, value)?.let { return it }
        }
        return null
    }

    private fun checkValue(field: HydraField, value: HydraRecordValue): HydraActionError? {
        if (!typeMatches(field.type, value)) {
            return error(HydraActionErrorCode.TYPE_MISMATCH, field.id, "Value does not match field type")
        }
        return when (value) {
            is HydraRecordValue.Text -> checkText(field, value.value)
            is HydraRecordValue.MultilineText -> checkText(field, value.value)
            is HydraRecordValue.Integer -> checkNumber(field, value.value.toDouble(), decimals = 0)
            is HydraRecordValue.Decimal -> checkNumber(field, value.value, decimals(value.value))
            is HydraRecordValue.Currency -> checkNumber(field, value.value, decimals(value.value))
            is HydraRecordValue.Percent -> checkNumber(field, value.value, decimals(value.value))
            is HydraRecordValue.Boolean -> null
            // Stored dates are ISO text, exactly as HydraDateInput writes it; anything else, such
            // as raw text the input could not normalize, is rejected.
            is HydraRecordValue.Date ->
                if (HydraDateInput.normalizeDate(value.iso8601, ISO_LOCALE_TAG) != value.iso8601) {
                    error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Date is invalid")
                } else null
            is HydraRecordValue.DateTime ->
                if (HydraDateInput.normalizeDateTime(value.iso8601, ISO_LOCALE_TAG) != value.iso8601) {
                    error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Date and time is invalid")
                } else null
            is HydraRecordValue.Enum -> checkOption(field, value.optionId)
            is HydraRecordValue.Status -> checkOption(field, value.optionId)
        }
    }

    private fun checkText(field: HydraField, text: String): HydraActionError? {
        if (text.length > HydraActionLimits.MAX_TEXT_LENGTH) {
            return error(HydraActionErrorCode.LIMIT_EXCEEDED, field.id, "Text is too long")
        }
        if (field.required && text.isBlank()) {
            return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Required field is empty")
        }
        val rule = field.validation ?: return null
        if (rule.minLength != null && text.length < rule.minLength || rule.maxLength != null && text.length > rule.maxLength) {
            return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Text length is outside the allowed range")
        }
        return null
    }

    private fun checkNumber(field: HydraField, number: Double, decimals: Int): HydraActionError? {
        if (!number.isFinite()) {
            return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Number must be finite")
        }
        val rule = field.validation ?: return null
        if (rule.minNumber != null && number < rule.minNumber || rule.maxNumber != null && number > rule.maxNumber) {
            return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Number is outside the allowed range")
        }
        if (rule.decimalPrecision != null && decimals > rule.decimalPrecision) {
            return error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Number has too many decimal places")
        }
        return null
    }

    private fun checkOption(field: HydraField, optionId: String): HydraActionError? =
        if (field.options.none { it.id == optionId }) {
            error(HydraActionErrorCode.VALIDATION_FAILED, field.id, "Option does not exist")
        } else {
            null
        }

    /**
     * Counts the digits after the decimal point in the shortest text of the number: 2.50 has one,
     * 100.0 has none. Non-finite numbers are rejected before this matters.
     */
    private fun decimals(number: Double): Int =
        if (number.isFinite()) BigDecimal(number.toString()).stripTrailingZeros().scale().coerceAtLeast(0) else 0

    private fun typeMatches(type: HydraFieldType, value: HydraRecordValue): Boolean = when (type) {
        HydraFieldType.TEXT -> value is HydraRecordValue.Text
        HydraFieldType.MULTILINE_TEXT -> value is HydraRecordValue.MultilineText
        HydraFieldType.INTEGER -> value is HydraRecordValue.Integer
        HydraFieldType.DECIMAL -> value is HydraRecordValue.Decimal
        HydraFieldType.BOOLEAN -> value is HydraRecordValue.Boolean
        HydraFieldType.DATE -> value is HydraRecordValue.Date
        HydraFieldType.DATETIME -> value is HydraRecordValue.DateTime
        HydraFieldType.ENUM -> value is HydraRecordValue.Enum
        HydraFieldType.STATUS -> value is HydraRecordValue.Status
        HydraFieldType.CURRENCY -> value is HydraRecordValue.Currency
        HydraFieldType.PERCENT -> value is HydraRecordValue.Percent
    }

    private fun error(code: HydraActionErrorCode, fieldId: String, message: String): HydraActionError =
        HydraActionError(code, "values.$fieldId", message)

    private companion object {
        /**
         * Only ISO text normalizes to itself, so the locale's patterns never decide here.
         */
        val ISO_LOCALE_TAG: String = Locale.ROOT.toLanguageTag()
    }
}
