/*
 * Holds a HydraDocument that has passed validation. The constructor is private, so the only way to
 * get one is create. create runs the validator first and wraps the document only when it reports
 * no errors.
 */
package com.jalrofen.hydrapocket.core.schema.validation

import com.jalrofen.hydrapocket.core.schema.model.HydraAction
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraScreen

public class ValidatedHydraDocument private constructor(
    internal val schema: HydraDocument,
) {
    public val id: String get() = schema.id
    public val schemaVersion: Int get() = schema.schemaVersion
    /**
     * Rebuilt on each read, and duplicate screen ids collapse into one entry.
     */
    public val screenIds: Set<String> get() = schema.screens.mapTo(mutableSetOf()) { it.id }

    /**
     * These lookups scan the list and return the first item with that id, or null if none matches.
     */
    internal fun screen(screenId: String): HydraScreen? = schema.screens.firstOrNull { it.id == screenId }
    internal fun action(actionId: String): HydraAction? = schema.actions.firstOrNull { it.id == actionId }
    internal fun entity(entityId: String): HydraEntity? = schema.entities.firstOrNull { it.id == entityId }

    public companion object {
        public fun create(document: HydraDocument, validator: HydraSchemaValidator): ValidationAttempt {
            val errors = validator.validate(document)
            return if (errors.isEmpty()) ValidationAttempt.Accepted(ValidatedHydraDocument(document))
            else ValidationAttempt.Rejected(errors)
        }
    }
}
