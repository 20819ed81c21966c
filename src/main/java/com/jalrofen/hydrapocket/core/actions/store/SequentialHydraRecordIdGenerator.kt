/*
 * Produces ids of the form rec_<n>, counting up from startAt.
 */
package com.jalrofen.hydrapocket.core.actions.store

import java.util.concurrent.atomic.AtomicLong

class SequentialHydraRecordIdGenerator(
    startAt: Long = 1,
) : HydraRecordIdGenerator {
    private val sequence = AtomicLong(startAt)

    /**
     * getAndIncrement returns the value before it is raised, so the default start gives rec_1
     * first. Concurrent callers on one instance each get a distinct number.
     */
    override fun nextId(): String = "rec_${sequence.getAndIncrement()}"
}
