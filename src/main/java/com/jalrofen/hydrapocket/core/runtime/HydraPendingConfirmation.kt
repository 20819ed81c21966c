/*
 * Pairs an action id with its confirmation kind; equality compares both fields.
 */
package com.jalrofen.hydrapocket.core.runtime

data class HydraPendingConfirmation(
    val actionId: String,
    val kind: HydraConfirmationKind,
)
