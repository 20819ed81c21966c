/*
 * Pairs a blueprint id with an integer score; this type places no range on the score.
 */
package com.jalrofen.hydrapocket.core.creation.model

data class HydraCreationSuggestion(
    val blueprintId: String,
    val score: Int,
)
