/*
 * Turns a free-text goal into a ranked list of blueprint suggestions by keyword matching. route
 * trims and limit-checks the goal and then normalizes it. It picks a keyword dictionary from the
 * locale's language prefix and counts how many keywords of each category appear in the goal. Each
 * blueprint scores the sum of its categories' counts; blueprints are sorted, zero scores are
 * dropped and the list is capped, with a fixed default list when nothing matches. All tables live
 * in the companion object and are only read.
 */
package com.jalrofen.hydrapocket.core.creation.intent

import com.jalrofen.hydrapocket.core.creation.model.HydraCreationError
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion
import com.jalrofen.hydrapocket.core.creation.model.HydraIntentCategory
import com.jalrofen.hydrapocket.core.creation.policy.HydraCreationLimits
import java.text.Normalizer
import java.util.Locale

class HydraIntentRouter {
    fun route(goal: String, localeTag: String): IntentRoutingResult {
        val rawGoal = goal.trim()
        if (rawGoal.isEmpty()) {
            return IntentRoutingResult.Failure(
                HydraCreationError(HydraCreationErrorCode.EMPTY_GOAL, "A goal is required")
            )
        }
        // Word count splits the trimmed goal on whitespace runs, so there is no leading empty
        // token; exceeding either limit yields INPUT_LIMIT_EXCEEDED.
        if (rawGoal.length > HydraCreationLimits.MAX_GOAL_CHARACTERS || rawGoal.split(Regex("\\s+")).size > HydraCreationLimits.MAX_GOAL_WORDS) {
            return IntentRoutingResult.Failure(
                HydraCreationError(HydraCreationErrorCode.INPUT_LIMIT_EXCEEDED, "The goal is too long")
            )
        }
        val normalizedGoal = normalize(rawGoal)
        // Only the part before the first hyphen counts, so es-MX selects es, while pt, or de_DE
        // with no hyphen, falls back to the English dictionary.
        val language = localeTag.substringBefore('-').lowercase(Locale.ROOT)
        val dictionary = dictionaries[language] ?: dictionaries.getValue("en")
        // Matching is by substring, and each keyword counts once however often it appears. Example
        // in English: the goal checklist contains both list and checklist, giving TASKS 1 and
        // CHECKLISTS 1.
        val categoryScores = dictionary.mapValues { (_, words) ->
            words.count { normalizedGoal.contains(it) }
        }
        // Continuing the example, simple_task_list sums TASKS, HOME and CHECKLISTS to 2 and
        // project_tracker gets 1 from TASKS. Equal scores are ordered by blueprintId, and
        // filtering happens after sorting but before the cap.
        val ranked = blueprintCategories.map { (blueprintId, categories) ->
            HydraCreationSuggestion(blueprintId, categories.sumOf { categoryScores[it] ?: 0 })
        }.sortedWith(compareByDescending<HydraCreationSuggestion> { it.score }.thenBy { it.blueprintId })
            .filter { it.score > 0 }
            .take(HydraCreationLimits.MAX_SUGGESTIONS)
        // When no blueprint scored above zero, the three defaults are returned with score 0, so a
        // Ready result never carries an empty list.
        return IntentRoutingResult.Ready(ranked.ifEmpty { defaultSuggestions })
    }

    /**
     * Lowercases, decomposes with NFD and strips combining marks so é becomes e, then turns each
     * character outside the allowed set into a space and collapses space runs; dictionary keywords
     * must already be in this form to match.
     */
    private fun normalize(value: String): String = value
        .lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
        .replace(Regex("[^a-z0-9äöüßàâçéèêëîïôùûüÿñ ]"), " ")
        .replace(Regex("\\s+"), " ")

    companion object {
        // Categories are shared between blueprints, so one keyword can raise several of them; an
        // EXPENSES word adds to expense_tracker, self_employed and personal_mini_erp alike.
        private val blueprintCategories = linkedMapOf(
            "simple_task_list" to setOf(HydraIntentCategory.TASKS, HydraIntentCategory.HOME, HydraIntentCategory.CHECKLISTS),
            "expense_tracker" to setOf(HydraIntentCategory.EXPENSES),
            "inventory" to setOf(HydraIntentCategory.INVENTORY, HydraIntentCategory.COLLECTIONS),
            "customer_job_tracker" to setOf(HydraIntentCategory.CUSTOMERS, HydraIntentCategory.WORK),
            "vehicle_maintenance" to setOf(HydraIntentCategory.VEHICLES),
            "project_tracker" to setOf(HydraIntentCategory.PROJECTS, HydraIntentCategory.TASKS),
            "self_employed" to setOf(HydraIntentCategory.SELF_EMPLOYED, HydraIntentCategory.CUSTOMERS, HydraIntentCategory.WORK, HydraIntentCategory.EXPENSES),
            "personal_mini_erp" to setOf(HydraIntentCategory.PERSONAL_ERP, HydraIntentCategory.SUPPLIERS, HydraIntentCategory.ORDERS, HydraIntentCategory.INVENTORY, HydraIntentCategory.EXPENSES),
        )
        private val defaultSuggestions = listOf(
            HydraCreationSuggestion("simple_task_list", 0),
            HydraCreationSuggestion("project_tracker", 0),
            HydraCreationSuggestion("customer_job_tracker", 0),
        )
        // The dictionaries call this positionally, so each list's position must follow the
        // parameter order here, tasks first and personalErp last; categories not supplied get no
        // keywords.
        private fun categoryWords(
            tasks: List<String> = emptyList(), expenses: List<String> = emptyList(), inventory: List<String> = emptyList(),
            customers: List<String> = emptyList(), work: List<String> = emptyList(), vehicles: List<String> = emptyList(),
            projects: List<String> = emptyList(), home: List<String> = emptyList(), checklists: List<String> = emptyList(),
            collections: List<String> = emptyList(), suppliers: List<String> = emptyList(), orders: List<String> = emptyList(),
            selfEmployed: List<String> = emptyList(), personalErp: List<String> = emptyList(),
        ) = mapOf(
            HydraIntentCategory.TASKS to tasks, HydraIntentCategory.EXPENSES to expenses, HydraIntentCategory.INVENTORY to inventory,
            HydraIntentCategory.CUSTOMERS to customers, HydraIntentCategory.WORK to work, HydraIntentCategory.VEHICLES to vehicles,
            HydraIntentCategory.PROJECTS to projects, HydraIntentCategory.HOME to home, HydraIntentCategory.CHECKLISTS to checklists,
            HydraIntentCategory.COLLECTIONS to collections, HydraIntentCategory.SUPPLIERS to suppliers, HydraIntentCategory.ORDERS to orders,
            HydraIntentCategory.SELF_EMPLOYED to selfEmployed, HydraIntentCategory.PERSONAL_ERP to personalErp,
        )
        // A keyword listed under two categories, such as autonomo in Spanish, scores both;
        // multi-word entries like self employed match because normalize keeps single spaces.
        private val dictionaries = mapOf(
            "en" to categoryWords(listOf("task", "todo", "list"), listOf("expense", "money", "payment", "budget"), listOf("inventory", "stock", "box", "material"), listOf("customer", "client"), listOf("job", "work"), listOf("car", "vehicle", "repair", "maintenance"), listOf("project"), listOf("home", "house"), listOf("checklist", "inspection"), listOf("collection"), listOf("supplier"), listOf("order"), listOf("freelance", "self employed"), listOf("erp", "business")),
            "es" to categoryWords(listOf("tarea", "lista", "pendiente"), listOf("gasto", "dinero", "cobro", "presupuesto"), listOf("inventario", "stock", "caja", "material"), listOf("cliente"), listOf("trabajo", "autonomo"), listOf("coche", "vehiculo", "reparacion", "mantenimiento"), listOf("proyecto"), listOf("casa", "hogar"), listOf("checklist", "inspeccion"), listOf("coleccion"), listOf("proveedor"), listOf("pedido"), listOf("autonomo", "factura"), listOf("erp", "negocio")),
            "fr" to categoryWords(listOf("tache", "liste"), listOf("depense", "argent", "paiement", "budget"), listOf("inventaire", "stock", "materiel"), listOf("client"), listOf("travail"), listOf("voiture", "vehicule", "entretien", "reparation"), listOf("projet"), listOf("maison"), listOf("controle", "inspection"), listOf("collection"), listOf("fournisseur"), listOf("commande"), listOf("independant"), listOf("erp", "entreprise")),
            "de" to categoryWords(listOf("aufgabe", "liste"), listOf("ausgabe", "geld", "zahlung", "budget"), listOf("inventar", "bestand", "material"), listOf("kunde"), listOf("arbeit", "auftrag"), listOf("auto", "fahrzeug", "wartung", "reparatur"), listOf("projekt"), listOf("haus", "haushalt"), listOf("checkliste", "inspektion"), listOf("sammlung"), listOf("lieferant"), listOf("bestellung"), listOf("selbstandig", "freiberuflich"), listOf("erp", "betrieb")),
        )
    }
}
