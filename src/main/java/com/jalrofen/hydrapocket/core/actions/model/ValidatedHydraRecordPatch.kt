/*
 * Holds a map from string keys to typed record values, built only through `create`.
 */
package com.jalrofen.hydrapocket.core.actions.model

class ValidatedHydraRecordPatch private constructor(values: Map<String, HydraRecordValue>) {
    /**
     * `toMap()` copies the map, so later changes to the caller's map leave the patch unchanged.
     */
    internal val values: Map<String, HydraRecordValue> = values.toMap()

    companion object {
        fun create(values: Map<String, HydraRecordValue>): ValidatedHydraRecordPatch = ValidatedHydraRecordPatch(values)
    }
}
