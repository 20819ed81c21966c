/*
 * A stored record: its own id, document id, entity id and string-keyed values.
 */
package com.jalrofen.hydrapocket.core.actions.model

data class HydraRecord(
    val recordId: String,
    val documentId: String,
    val entityId: String,
    val values: Map<String, HydraRecordValue>,
)
