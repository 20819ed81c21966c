/*
 * Abstracts how new record ids are produced, so random or sequential schemes can be swapped in.
 */
package com.jalrofen.hydrapocket.core.actions.store

interface HydraRecordIdGenerator {
    fun nextId(): String
}
