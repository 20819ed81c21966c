package com.jalrofen.hydrapocket.core.library

/** Supported local library ordering. */
enum class HydraToolSort {
    /**
     * Any exhaustive when over this enum must handle newly added entries.
     */
    RECENT,
    NAME,
    MODIFIED,
}
