/*
 * Parses and formats numeric field values with java.text.DecimalFormat, using the separators of
 * the given locale tag, and falls back to Locale.ROOT when the tag has no language. formatValue
 * dispatches on the HydraRenderValue kind. Text is matched against the field's option labels,
 * numbers are formatted by field type, and booleans go through the caller's label function.
 */
package com.jalrofen.hydrapocket.core.renderer.formatting

import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object HydraValueFormatter {

    // Accepts either ',' or '.' as the decimal separator, but at most one separator in total.
    fun parseNumber(raw: String): Double? {
        val candidate = raw.trim()
        if (candidate.isEmpty()) return null
        val comma = candidate.count { it == ',' }
        val dot = candidate.count { it == '.' }
        // Input containing a grouping separator, such as "1.234,5", counts as two separators and
        // is rejected.
        if (comma + dot > 1) return null
        return candidate
            .replace(',', '.')
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }
    }

    /**
     * Decides whether text typed so far may still become a number. Empty input and a lone "-"
     * pass. Otherwise only the character set and the separator count are checked, not the position
     * of each character.
     */
    fun isPartialNumber(raw: String): Boolean {
        val candidate = raw.trim()
        if (candidate.isEmpty() || candidate == "-") return true
        val comma = candidate.count { it == ',' }
        val dot = candidate.count { it == '.' }
        if (comma + dot > 1) return false
        return candidate.all { it.isDigit() || it == ',' || it == '.' || it == '-' }
    }

    fun formatNumber(value: Double, type: HydraFieldType, localeTag: String): String {
        if (!value.isFinite()) return ""
        val locale = Locale.forLanguageTag(localeTag).takeIf { it.language.isNotEmpty() } ?: Locale.ROOT
        val symbols = DecimalFormatSymbols.getInstance(locale)
        return when (type) {
            // The pattern has no percent sign, so PERCENT values are not multiplied by 100. For
            // 1234.5 in an "en" locale, CURRENCY gives "1,234.50" and PERCENT gives "1,234.5".
            HydraFieldType.CURRENCY -> DecimalFormat("#,##0.00", symbols).format(value)
            HydraFieldType.PERCENT -> DecimalFormat("#,##0.##", symbols).format(value)
            HydraFieldType.INTEGER -> DecimalFormat("#,##0", symbols).format(value)
            else -> DecimalFormat("#,##0.##########", symbols).format(value.trim())
        }
    }

    fun formatForEditing(
        value: Double,
        localeTag: String,
        type: HydraFieldType = HydraFieldType.DECIMAL
    ): String {
        if (!value.isFinite()) return ""
        val locale = Locale.forLanguageTag(localeTag).takeIf { it.language.isNotEmpty() } ?: Locale.ROOT
        val symbols = DecimalFormatSymbols.getInstance(locale)
        // The editing form has no grouping separators. In locales whose decimal separator is ','
        // or '.', parseNumber can read it back; for example, CURRENCY 3.5 under "de" becomes
        // "3,50".
        val pattern = if (type == HydraFieldType.CURRENCY) "0.00" else "0.##########"
        return DecimalFormat(pattern, symbols).format(value.trim())
    }

    // Rounds to 10 decimal places to drop binary floating-point noise before formatting.
    private fun Double.trim(): BigDecimal =
        BigDecimal(this).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros()

    fun labelSeparator(localeTag: String): String {
        val language = Locale.forLanguageTag(localeTag).language
        // French puts a non-breaking space before the colon.
        return if (language == "fr") "\u00A0: " else ": "
    }

    fun formatValue(
        value: HydraRenderValue?,
        field: HydraField?,
        localeTag: String,
        booleanLabel: (Boolean) -> String = { if (it) "1" else "0" }
    ): String {
        return when (value) {
            is HydraRenderValue.Text -> {
                // A text value that matches an option id shows that option's resolved label;
                // otherwise the raw string is shown.
                val option = field?.options?.firstOrNull { it.id == value.value }
                option?.let { HydraTextResolver.resolve(it.label, localeTag) } ?: value.value
            }
            is HydraRenderValue.Number ->
                formatNumber(value.value, field?.type ?: HydraFieldType.DECIMAL, localeTag)
            is HydraRenderValue.Integer ->
                formatNumber(value.value.toDouble(), HydraFieldType.INTEGER, localeTag)
            is HydraRenderValue.Boolean ->
                booleanLabel(value.value)
            null -> ""
        }
    }
}
