/*
 * Models each stage of creating a tool as one sealed type, so a `when` over it must handle every
 * case. Early states carry only the goal text and scored suggestions. Later states carry a
 * HydraCreationDraft, then a summary, then a result, or an error in Failure.
 */
package com.jalrofen.hydrapocket.core.creation.model

sealed interface HydraCreationSession {
    data object Start : HydraCreationSession
    data class GoalEntered(val goal: String) : HydraCreationSession
    data class SuggestionsReady(
        val goal: String,
        val suggestions: List<HydraCreationSuggestion>,
    ) : HydraCreationSession

    data class BlueprintSelected(val draft: HydraCreationDraft) : HydraCreationSession
    data class ModulesSelected(val draft: HydraCreationDraft) : HydraCreationSession
    data class QuestionsPending(
        val draft: HydraCreationDraft,
        val remaining: Int,
    ) : HydraCreationSession

    data class ProposalReady(
        val draft: HydraCreationDraft,
        val summary: HydraCreationSummary,
    ) : HydraCreationSession

    /**
     * Validated and Created both accept only the Success case of HydraCreationResult, so neither
     * state can hold a failed result.
     */
    data class Validated(val result: HydraCreationResult.Success) : HydraCreationSession
    data class Created(val result: HydraCreationResult.Success) : HydraCreationSession
    data class Failure(val error: HydraCreationError) : HydraCreationSession
}
