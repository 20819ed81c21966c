/*
 * Models a creation outcome either as a validated document with its metadata and summary, or as
 * one error.
 */
package com.jalrofen.hydrapocket.core.creation.model

import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

/**
 * Because the interface is sealed, a when over Success and Failure is exhaustive without an else
 * branch.
 */
public sealed interface HydraCreationResult {
    public data class Success(
        public val document: ValidatedHydraDocument,
        public val metadata: HydraCreationMetadata,
        public val summary: HydraCreationSummary,
    ) : HydraCreationResult

    public data class Failure(
        public val error: HydraCreationError,
    ) : HydraCreationResult
}
