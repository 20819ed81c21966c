/*
 * Checks that typed dates and date-times are read in the locale's field order and normalised to
 * ISO strings, or refused with null. Each triple holds the raw text, the locale tag and the
 * expected result, and the assertion message names both inputs so a failing row can be identified.
 */
package com.jalrofen.hydrapocket.core.actions.validation

import org.junit.Assert.assertEquals
import org.junit.Test

class HydraDateInputTest {
    @Test
    fun typedDatesAreReadByTheLocaleOrRefused() {
        // US and plain English read month first, while Spanish and German read day first; dotted
        // input is refused in English, and impossible days or months are refused in any form.
        val dates = listOf(
            Triple("2024-12-31", "de", "2024-12-31"),
            Triple(" 1/2/2024 ", "en-US", "2024-01-02"),
            Triple("1-2-2024", "en", "2024-01-02"),
            Triple("1/2/2024", "es", "2024-02-01"),
            Triple("01.02.2024", "de-DE", "2024-02-01"),
            Triple("1.2.2024", "en", null),
            Triple("13/1/2024", "en", null),
            Triple("30/02/2024", "fr", null),
            Triple("2024-02-30", "en", null),
            Triple("   ", "en", null),
        )
        dates.forEach { (raw, locale, expected) -> assertEquals("$raw in $locale", expected, HydraDateInput.normalizeDate(raw, locale)) }

        val dateTimes = listOf(
            Triple("2024-01-02T10:15", "en", "2024-01-02T10:15"),
            Triple("1/2/2024 10:15:00", "en", "2024-01-02T10:15"),
            Triple("1/2/2024 10:15", "es", "2024-02-01T10:15"),
            Triple("1/2/2024", "en", "2024-01-02T00:00"),
            Triple("1/2/2024 25:00", "en", null),
        )
        dateTimes.forEach { (raw, locale, expected) -> assertEquals("$raw in $locale", expected, HydraDateInput.normalizeDateTime(raw, locale)) }
    }
}
