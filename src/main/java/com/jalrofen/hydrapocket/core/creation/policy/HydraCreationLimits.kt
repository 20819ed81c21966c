/*
 * Groups the creation-flow caps as compile-time constants that callers read without an instance.
 */
package com.jalrofen.hydrapocket.core.creation.policy

/** Hard creation-flow ceilings. */
object HydraCreationLimits {
    /**
     * Goal length is capped by characters and by words.
     */
    const val MAX_GOAL_CHARACTERS = 500
    const val MAX_GOAL_WORDS = 80
    const val MAX_MODULES = 12
    const val MAX_FIELDS_TOTAL = 120
    const val MAX_SCREENS = 16
    const val MAX_TOOL_NAME = 80
    const val MAX_FIELD_NAME = 60
    const val MAX_SUGGESTIONS = 3
    const val MAX_EDIT_COMMANDS = 50
}
