/*
 * Defines a closed set of three constants: saved, updated and deleted.
 */
package com.jalrofen.hydrapocket.core.runtime

enum class HydraRuntimeNotice {
    SAVED,
    UPDATED,
    DELETED,
}
