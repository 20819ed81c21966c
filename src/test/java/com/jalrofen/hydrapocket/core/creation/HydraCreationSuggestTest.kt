/*
 * Checks goal suggestions: suggest refuses blank goals and goals over the length or word limits,
 * and otherwise ranks blueprints by the goal's words, returning pairs of blueprint id and score.
 */
package com.jalrofen.hydrapocket.core.creation

import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.intent.IntentRoutingResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test

class HydraCreationSuggestTest {
    private val engine = HydraCreationEngine()

    private fun refusal(goal: String) = (engine.suggest(goal, "en") as IntentRoutingResult.Failure).error.code
    private fun ranked(goal: String, locale: String = "en") =
        (engine.suggest(goal, locale) as IntentRoutingResult.Ready).suggestions.map { it.blueprintId to it.score }

    @Test
    fun suggestRefusesEmptyAndOverlongGoals() {
        assertEquals(HydraCreationErrorCode.EMPTY_GOAL, refusal(""))
        assertEquals(HydraCreationErrorCode.EMPTY_GOAL, refusal("  \n\t "))
        // The limits are 500 characters and 80 words; the padded 500-character goal still passes,
        // so surrounding spaces are trimmed before counting.
        assertEquals(HydraCreationErrorCode.INPUT_LIMIT_EXCEEDED, refusal("a".repeat(501)))
        assertEquals(HydraCreationErrorCode.INPUT_LIMIT_EXCEEDED, refusal(List(81) { "w" }.joinToString(" ")))
        assertEquals(3, ranked("  " + "a".repeat(500) + "  ").size)
    }

    @Test
    fun suggestRanksBlueprintsByTheGoalsWordsAndFallsBackToDefaults() {
        assertEquals(
            listOf("self_employed" to 3, "customer_job_tracker" to 2, "expense_tracker" to 1),
            ranked("Customer work, EXPENSES!"),
        )
        // A German goal matches in German, and an unknown locale still matches English words; when
        // nothing matches, three default blueprints come back at score 0.
        assertEquals(listOf("vehicle_maintenance" to 2), ranked("Wartung für mein Fahrzeug", "de-DE"))
        assertEquals(listOf("vehicle_maintenance" to 2), ranked("my car needs repair", "xx"))
        assertEquals(
            listOf("simple_task_list" to 0, "project_tracker" to 0, "customer_job_tracker" to 0),
            ranked("water I drink"),
        )
    }
}
