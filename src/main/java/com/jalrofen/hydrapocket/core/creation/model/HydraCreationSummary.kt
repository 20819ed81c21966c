/*
 * Names the tool and lists one summary per module; ProposalReady carries it alongside its draft.
 */
package com.jalrofen.hydrapocket.core.creation.model

data class HydraCreationSummary(
    val toolName: String,
    val modules: List<HydraModuleSummary>,
)
