/*
 * Enumerates confirmation kinds; DELETE_RECORD is the only constant defined here.
 */
package com.jalrofen.hydrapocket.core.runtime

enum class HydraConfirmationKind {
    DELETE_RECORD
}
