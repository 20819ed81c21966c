/*
 * Accepts record ids of 1 to 64 characters that start with a lowercase letter, followed by
 * lowercase letters, digits or underscores.
 */
package com.jalrofen.hydrapocket.core.actions.policy

object HydraRecordIdPolicy {
    private val safeId = Regex("^[a-z][a-z0-9_]{0,63}$")

    fun isSafe(recordId: String): Boolean {
        return recordId != "*" && safeId.matches(recordId)
    }
}
