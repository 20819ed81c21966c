/*
 * Typed field values for a record, as a sealed set so a `when` over them can be exhaustive. Each
 * variant wraps one plain value; dates stay ISO 8601 strings, and enum and status hold an option
 * id.
 */
package com.jalrofen.hydrapocket.core.actions.model

sealed interface HydraRecordValue {
    data class Text(val value: String) : HydraRecordValue
    data class MultilineText(val value: String) : HydraRecordValue
    data class Decimal(val value: Double) : HydraRecordValue
    data class Integer(val value: Long) : HydraRecordValue
    data class Currency(val value: Double) : HydraRecordValue
    data class Percent(val value: Double) : HydraRecordValue
    /**
     * The nested `Boolean` shadows Kotlin's type here, so the property names `kotlin.Boolean` in
     * full.
     */
    data class Boolean(val value: kotlin.Boolean) : HydraRecordValue
    data class Date(val iso8601: String) : HydraRecordValue
    data class DateTime(val iso8601: String) : HydraRecordValue
    data class Enum(val optionId: String) : HydraRecordValue
    data class Status(val optionId: String) : HydraRecordValue
}
