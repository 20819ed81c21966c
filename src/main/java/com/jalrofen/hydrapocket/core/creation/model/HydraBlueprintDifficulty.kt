/*
 * Lists three blueprint difficulty levels, ordered SIMPLE, GUIDED, COMPLETE by ordinal.
 */
package com.jalrofen.hydrapocket.core.creation.model

enum class HydraBlueprintDifficulty {
    SIMPLE,
    GUIDED,
    COMPLETE,
}
