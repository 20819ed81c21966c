package com.jalrofen.hydrapocket.core.actions.validation

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * Normalizes typed date text into ISO values.
 *
 * Output is a locale-independent ISO date (`yyyy-MM-dd`) or ISO date-time
 * (`LocalDateTime.toString()`). ISO input is tried first and accepted as-is.
 *
 * Slash-, dash- and dot-separated forms are ambiguous (`02/03/2024`), so the
 * locale's language picks the patterns to try: month-first for English,
 * day-first otherwise. Invalid dates (e.g. 30/02) are rejected by strict
 * resolution, never rolled over into a different date.
 */
public object HydraDateInput {

    public fun normalizeDate(raw: String, localeTag: String): String? {
        val text = raw.trim()
        // Blank input returns null, the same as text that no pattern accepts.
        if (text.isEmpty()) return null
        // ISO is tried first, so an unambiguous yyyy-MM-dd never depends on the locale.
        parseIsoDate(text)?.let { return it.toString() }
        datePatterns(localeTag)
            .firstNotNullOfOrNull { parseDate(text, it) }
            ?.let { return it.toString() }
        return null
    }

    public fun normalizeDateTime(raw: String, localeTag: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        parseIsoDateTime(text)?.let { return it.toString() }
        dateTimePatterns(localeTag).firstNotNullOfOrNull { parseDateTime(text, it) }
            ?.let { return it.toString() }
        // A bare date is a valid date-time at midnight.
        normalizeDate(text, localeTag)?.let { return "${it}T00:00" }
        return null
    }

    /**
     * Only the language subtag counts, so every English region is month-first, and an empty or
     * unrecognised tag gives day-first.
     */
    private fun monthFirst(localeTag: String): Boolean =
        Locale.forLanguageTag(localeTag).language.lowercase() == "en"

    private fun datePatterns(localeTag: String): List<String> =
        if (monthFirst(localeTag)) listOf("M/d/uuuu", "M-d-uuuu")
        else listOf("d/M/uuuu", "d-M-uuuu", "d.M.uuuu")

    private fun dateTimePatterns(localeTag: String): List<String> = buildList {
        datePatterns(localeTag).forEach { date ->
            add("$date HH:mm")
            // The whole text must match, so seconds fit only this pattern; toString drops zero
            // seconds, so "1/2/2024 10:15:00" becomes "2024-01-02T10:15".
            add("$date HH:mm:ss")
        }
    }

    /**
     * uuuu is the proleptic year; under STRICT, yyyy would also need an era and reject every
     * input.
     */
    private fun formatter(pattern: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(pattern, Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT)

    private fun parseIsoDate(text: String): LocalDate? = try {
        // The default ISO formatter is strict as well, so 2024-02-30 yields null rather than
        // rolling over.
        LocalDate.parse(text)
    } catch (_: DateTimeParseException) {
        null
    }

    private fun parseIsoDateTime(text: String): LocalDateTime? = try {
        LocalDateTime.parse(text)
    } catch (_: DateTimeParseException) {
        null
    }

    private fun parseDate(text: String, pattern: String): LocalDate? = try {
        LocalDate.parse(text, formatter(pattern))
    } catch (_: DateTimeParseException) {
        null
    }

    private fun parseDateTime(text: String, pattern: String): LocalDateTime? = try {
        LocalDateTime.parse(text, formatter(pattern))
    } catch (_: DateTimeParseException) {
        null
    }
}
