/*
 * Pairs a failure code with the path it concerns and a message string.
 */
package com.jalrofen.hydrapocket.core.actions.result

data class HydraActionError(
    val code: HydraActionErrorCode,
    val path: String,
    val safeMessage: String,
)
