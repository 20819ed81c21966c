/*
 * Completed, carrying the final RestoreState, is the only restore result case.
 */
package com.jalrofen.hydrapocket.core.monetization

sealed interface RestoreResult {
    data class Completed(val state: RestoreState) : RestoreResult
}
