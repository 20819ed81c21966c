/*
 * Produces ids of the form rec_ followed by the 32 hex digits of a random UUID, with the dashes
 * removed.
 */
package com.jalrofen.hydrapocket.core.actions.store

import java.util.UUID

class RandomHydraRecordIdGenerator : HydraRecordIdGenerator {
    override fun nextId(): String = "rec_${UUID.randomUUID().toString().replace("-", "")}"
}
