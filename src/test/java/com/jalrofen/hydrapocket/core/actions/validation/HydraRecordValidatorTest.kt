/*
 * Exercises the record validator on one entity that holds a field of each type, through full
 * saves, stored records and update patches. The helpers reduce results to a code and path pair or
 * null, so each assertion states which field failed and why. saveError always adds a valid name,
 * so any other field can be tested alone without the required check firing.
 */
package com.jalrofen.hydrapocket.core.actions.validation

import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue.Currency
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue.Integer
import com.jalrofen.hydrapocket.core.actions.model.HydraRecordValue.Text
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode.VALIDATION_FAILED
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraEnumOption
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldValidation
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HydraRecordValidatorTest {
    private val validator = HydraRecordValidator()

    /**
     * Each option string becomes an enum option whose id and label are that same string.
     */
    private fun field(id: String, type: HydraFieldType, required: Boolean = false, rule: HydraFieldValidation? = null, options: List<String> = emptyList()) =
        HydraField(id, HydraText(id), type, required, validation = rule, options = options.map { HydraEnumOption(it, HydraText(it)) })

    /**
     * name is the only required field; its length rule 2..5, the qty range 1..10 and price's
     * non-negative two-decimal rule are probed at their bounds below.
     */
    private val entity = HydraEntity(
        id = "things",
        displayName = HydraText("Things"),
        fields = listOf(
            field("name", HydraFieldType.TEXT, required = true, rule = HydraFieldValidation(minLength = 2, maxLength = 5)),
            field("note", HydraFieldType.MULTILINE_TEXT),
            field("qty", HydraFieldType.INTEGER, rule = HydraFieldValidation(minNumber = 1.0, maxNumber = 10.0)),
            field("price", HydraFieldType.CURRENCY, rule = HydraFieldValidation(minNumber = 0.0, decimalPrecision = 2)),
            field("kind", HydraFieldType.ENUM, options = listOf("a", "b")),
            field("state", HydraFieldType.STATUS, options = listOf("open")),
            field("day", HydraFieldType.DATE),
            field("at", HydraFieldType.DATETIME),
        ),
    )

    /** The error of a save holding a valid name plus [values], or null when it is accepted. */
    private fun saveError(vararg values: Pair<String, HydraRecordValue>) =
        when (val result = validator.validateSave(entity, mapOf("name" to Text("Anna")) + values)) {
            is HydraMutationValidation.Valid -> null
            is HydraMutationValidation.Invalid -> result.error.code to result.error.path
        }

    /**
     * The safe cast yields null for any result that is not Invalid, so a valid patch reads as
     * null.
     */
    private fun patchError(vararg values: Pair<String, HydraRecordValue>) =
        (validator.validateUpdatePatch(entity, mapOf(*values)) as? HydraPatchValidation.Invalid)?.error?.let { it.code to it.path }

    @Test
    fun requiredUnknownAndMistypedValuesAreRejectedWithTheirFieldPath() {
        val full = mapOf(
            "name" to Text("Anna"), "note" to HydraRecordValue.MultilineText("hi"), "qty" to Integer(3),
            "price" to Currency(2.5), "kind" to HydraRecordValue.Enum("a"), "state" to HydraRecordValue.Status("open"),
            "day" to HydraRecordValue.Date("2024-02-29"), "at" to HydraRecordValue.DateTime("2024-01-02T10:15"),
        )
        // A fully valid save returns Valid carrying the same values map.
        assertEquals(HydraMutationValidation.Valid(full), validator.validateSave(entity, full))

        val missing = validator.validateSave(entity, mapOf("qty" to Integer(3))) as HydraMutationValidation.Invalid
        assertEquals(VALIDATION_FAILED to "values.name", missing.error.code to missing.error.path)
        // A stored record gets the same Invalid result as a save, so stored data is held to the
        // save rules.
        assertEquals(missing, validator.validateStored(entity, mapOf("qty" to Integer(3))))
        // Whitespace alone counts as missing for a required text field.
        assertEquals(VALIDATION_FAILED to "values.name", saveError("name" to Text("   ")))
        assertEquals(HydraActionErrorCode.UNKNOWN_FIELD to "values.ghost", saveError("ghost" to Text("x")))
        // A value must be of the field's own kind: text given for an integer, or a decimal given
        // for a currency, is a type mismatch and is not converted.
        assertEquals(HydraActionErrorCode.TYPE_MISMATCH to "values.qty", saveError("qty" to Text("3")))
        assertEquals(HydraActionErrorCode.TYPE_MISMATCH to "values.price", saveError("price" to HydraRecordValue.Decimal(2.0)))
        // note has no rule, yet 4001 characters exceed a multiline text limit, which is reported
        // as LIMIT_EXCEEDED rather than a validation failure.
        assertEquals(HydraActionErrorCode.LIMIT_EXCEEDED to "values.note", saveError("note" to HydraRecordValue.MultilineText("x".repeat(4001))))

        // A patch may leave a required field out, but may not blank it.
        assertNull(patchError("qty" to Integer(4)))
        assertEquals(VALIDATION_FAILED to "values.name", patchError("name" to Text("")))
        assertEquals(HydraActionErrorCode.UNKNOWN_FIELD to "values.ghost", patchError("ghost" to Text("x")))
    }

    @Test
    fun lengthRangeAndPrecisionRulesHoldAtTheirBounds() {
        // Bounds are inclusive: with minLength 2 and maxLength 5, lengths 1 and 6 fail while 2 and
        // 5 pass; qty behaves the same way at 0, 1, 10 and 11.
        assertEquals(VALIDATION_FAILED to "values.name", saveError("name" to Text("A")))
        assertNull(saveError("name" to Text("Ab")))
        assertNull(saveError("name" to Text("Abcde")))
        assertEquals(VALIDATION_FAILED to "values.name", saveError("name" to Text("Abcdef")))

        assertEquals(VALIDATION_FAILED to "values.qty", saveError("qty" to Integer(0)))
        assertNull(saveError("qty" to Integer(1)))
        assertNull(saveError("qty" to Integer(10)))
        assertEquals(VALIDATION_FAILED to "values.qty", saveError("qty" to Integer(11)))

        // With decimalPrecision 2, 2.55 passes and 2.555 fails; the 0.0 minimum refuses -0.01, and
        // NaN is refused as well.
        assertNull(saveError("price" to Currency(2.55)))
        assertNull(saveError("price" to Currency(100.0)))
        assertEquals(VALIDATION_FAILED to "values.price", saveError("price" to Currency(2.555)))
        assertEquals(VALIDATION_FAILED to "values.price", saveError("price" to Currency(-0.01)))
        assertEquals(VALIDATION_FAILED to "values.price", saveError("price" to Currency(Double.NaN)))
    }

    @Test
    fun optionsMustExistAndDatesMustBeStrictIso() {
        // Enum and status values must be among the field's option ids.
        assertEquals(VALIDATION_FAILED to "values.kind", saveError("kind" to HydraRecordValue.Enum("c")))
        assertEquals(VALIDATION_FAILED to "values.state", saveError("state" to HydraRecordValue.Status("done")))

        // Stored dates must be strict ISO naming a real calendar day: a leap day in a non-leap
        // year fails, and so does a slash form, even though HydraDateInput reads slash forms by
        // locale.
        assertEquals(VALIDATION_FAILED to "values.day", saveError("day" to HydraRecordValue.Date("2023-02-29")))
        assertEquals(VALIDATION_FAILED to "values.day", saveError("day" to HydraRecordValue.Date("01/02/2024")))
        // A date-time may carry seconds but must include a time part.
        assertNull(saveError("at" to HydraRecordValue.DateTime("2024-01-02T10:15:30")))
        assertEquals(VALIDATION_FAILED to "values.at", saveError("at" to HydraRecordValue.DateTime("2024-01-02")))
    }
}
