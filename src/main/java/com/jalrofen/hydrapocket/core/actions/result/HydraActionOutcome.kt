/*
 * What a successful action yields: a read, created or updated record, a deleted id, a filtered or
 * sorted list tied to a screen and entity, or an effect.
 */
package com.jalrofen.hydrapocket.core.actions.result

import com.jalrofen.hydrapocket.core.actions.model.HydraRecord

sealed interface HydraActionOutcome {
    data class RecordRead(val record: HydraRecord) : HydraActionOutcome

    data class RecordCreated(val record: HydraRecord) : HydraActionOutcome

    data class RecordUpdated(val record: HydraRecord) : HydraActionOutcome

    /**
     * Carries only the id of the removed record.
     */
    data class RecordDeleted(val recordId: String) : HydraActionOutcome

    data class RecordsFiltered(val screenId: String, val records: List<HydraRecord>, val entityId: String) : HydraActionOutcome

    data class RecordsSorted(val screenId: String, val records: List<HydraRecord>, val entityId: String) : HydraActionOutcome

    /**
     * Lets actions whose result is only an effect still succeed through this same type.
     */
    data class EffectProduced(val effect: HydraActionEffect) : HydraActionOutcome
}
