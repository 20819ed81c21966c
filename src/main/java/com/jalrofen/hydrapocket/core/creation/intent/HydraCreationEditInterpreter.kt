/*
 * Turns a short free-text request into one add-field or remove-field command aimed at the draft's
 * first enabled module. The text is lowercased and stripped of accents, then matched against five
 * fixed field phrases, then checked for the locale's add verb and after that its remove verb. Any
 * miss yields NotRecognized.
 */
package com.jalrofen.hydrapocket.core.creation.intent

import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry.localized
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import java.text.Normalizer

/**
 * Converts a small set of common phrases into granular draft edits.
 *
 * Keyword-based and local.
 */
class HydraCreationEditInterpreter {

    /**
     * @param localeTag a language tag such as "es-ES" or "en-US".
     */
    fun interpret(text: String, draft: HydraCreationDraft, localeTag: String): EditInterpretation {
        // NFD decomposition plus removal of combining marks makes "Añade teléfono" read as "anade
        // telefono", so the tables hold only unaccented words.
        val normalized = text.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .trim()
        // With no enabled module, even a valid phrase is not recognized.
        val target = draft.modules.firstOrNull { it.enabled }?.id ?: return EditInterpretation.NotRecognized
        // Only the primary subtag counts, so "es-ES" and "es-MX" both give "es"; other languages
        // fall back to the English verbs below.
        val language = localeTag.substringBefore('-')

        val adds = mapOf(
            "es" to "anade",
            "en" to "add",
            "fr" to "ajoute",
            "de" to "hinzufugen",
        )
        val removes = mapOf(
            "es" to "quita",
            "en" to "remove",
            "fr" to "supprime",
            "de" to "entfernen",
        )

        val knownFields = listOf(
            FieldPhrase("phone", localized("Phone", "Teléfono", "Téléphone", "Telefon"), listOf("phone", "telefono", "telephone", "telefon"), HydraFieldType.TEXT),
            FieldPhrase("address", localized("Address", "Dirección", "Adresse", "Adresse"), listOf("address", "direccion", "adresse"), HydraFieldType.TEXT),
            FieldPhrase("notes_extra", localized("Notes", "Notas", "Notes", "Notizen"), listOf("notes", "notas", "notizen"), HydraFieldType.MULTILINE_TEXT),
            FieldPhrase("date_extra", localized("Date", "Fecha", "Date", "Datum"), listOf("date", "fecha", "datum"), HydraFieldType.DATE),
            FieldPhrase("paid", localized("Paid", "Cobrado", "Payé", "Bezahlt"), listOf("paid", "cobrado", "paye", "bezahlt"), HydraFieldType.STATUS),
        )
        // Substring matching takes the first phrase in list order, so "add phone and notes" adds
        // phone.
        val field = knownFields.firstOrNull { phrase -> phrase.words.any(normalized::contains) }
            ?: return EditInterpretation.NotRecognized

        // The verbs are looked for with every field word taken out, so "address" holds no "add".
        val verbText = knownFields.flatMap { it.words }.fold(normalized) { rest, word -> rest.replace(word, " ") }
        // Only the locale's verb is tried: in an "en" session "ajoute telephone" is NotRecognized.
        val addWord = adds[language] ?: adds.getValue("en")
        // Add is checked first, so a text holding both verbs becomes an add.
        if (verbText.contains(addWord)) {
            return EditInterpretation.Recognized(
                HydraCreationCommand.AddField(target, field = field.proposal()),
            )
        }
        val removeWord = removes[language] ?: removes.getValue("en")
        if (verbText.contains(removeWord)) {
            return EditInterpretation.Recognized(HydraCreationCommand.RemoveField(target, field.id))
        }
        return EditInterpretation.NotRecognized
    }

    private data class FieldPhrase(
        val id: String,
        val label: HydraText,
        val words: List<String>,
        val type: HydraFieldType,
    ) {
        /**
         * STATUS fields get a fixed no/yes option pair; other types get none.
         */
        fun proposal() = HydraFieldProposal(
            id = id,
            label = label,
            type = type,
            options = if (type == HydraFieldType.STATUS) {
                listOf(
                    "no" to localized("No", "No", "Non", "Nein"),
                    "yes" to localized("Yes", "Sí", "Oui", "Ja"),
                )
            } else emptyList(),
        )
    }
}
