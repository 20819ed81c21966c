/*
 * Resolves localized schema text to a display string for a locale tag, and renders raw values as
 * plain strings without any locale formatting.
 */
package com.jalrofen.hydrapocket.core.renderer.formatting

import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.schema.model.HydraText

object HydraTextResolver {

    fun resolve(text: HydraText, localeTag: String): String {
        text.literal?.let { return it }
        // Lookup tries the full tag, then its language, then the text's fallback locale, then
        // "en", then any stored entry, and finally an empty string; for "fr_CA" the first keys
        // tried are "fr-CA" and then "fr".
        val normalized = localeTag.replace('_', '-')
        val language = normalized.substringBefore('-').lowercase()
        return text.localizations[normalized]
            ?: text.localizations[language]
            ?: text.fallbackLocale?.let { text.localizations[it] }
            ?: text.localizations["en"]
            ?: text.localizations.values.firstOrNull()
            ?: ""
    }

    fun plainValue(value: HydraRenderValue?): String = when (value) {
        is HydraRenderValue.Text -> value.value
        is HydraRenderValue.Number -> if (value.value.isInfinite() || value.value.isNaN()) "" else value.value.toString()
        is HydraRenderValue.Integer -> value.value.toString()
        is HydraRenderValue.Boolean -> value.value.toString()
        null -> ""
    }
}
