/*
 * Holds the locale, the action flag and the data maps a renderer reads. forRecord derives a copy
 * scoped to one record, whose values then take priority in field lookups.
 */
package com.jalrofen.hydrapocket.core.renderer.model

import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef

public data class HydraRenderContext(
    val localeTag: String = "en",
    val actionsEnabled: Boolean = true,
    val fieldValues: Map<HydraFieldRef, HydraRenderValue> = emptyMap(),
    val recordsByEntity: Map<String, List<HydraRenderRecord>> = emptyMap(),
    val resolvedCalculationValues: Map<String, Double> = emptyMap(),
    val searchQueries: Map<String, String> = emptyMap(),
    val selectedFilterIds: Set<String> = emptySet(),
    val selectedRecordIds: Map<String, String> = emptyMap(),
    internal val activeRecord: HydraRenderRecord? = null,
    internal val selectedRecord: Boolean = false,
) {
    /**
     * Uses the active record only when its entity matches; a missing field there, or any other
     * entity, falls back to fieldValues.
     */
    public fun value(field: HydraFieldRef): HydraRenderValue? =
        activeRecord
            ?.takeIf { it.entityId == field.entityId }
            ?.values
            ?.get(field.fieldId)
            ?: fieldValues[field]

    /**
     * Missing values and whitespace-only text count as blank, and other value kinds never do.
     */
    public fun isBlank(field: HydraFieldRef): Boolean =
        when (val value = value(field)) {
            null -> true
            is HydraRenderValue.Text -> value.value.isBlank()
            else -> false
        }

    internal fun forRecord(record: HydraRenderRecord): HydraRenderContext =
        copy(activeRecord = record)
}
