package com.jalrofen.hydrapocket.core.monetization

/** High-level restore flow state consumed by UI components. */
enum class RestoreState {
    IDLE,
    LOADING,
    RESTORED_PRO,
    /**
     * Kept separate from ERROR, so a finished restore without Pro is distinct from a failure.
     */
    NOT_FOUND,
    ERROR
}
