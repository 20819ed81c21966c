/*
 * Models user interactions as a closed set of event types, each carrying only ids, a query, a
 * selection flag or a field value.
 */
package com.jalrofen.hydrapocket.core.renderer.model

import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef

public sealed interface HydraUiEvent {
    public data class SearchChanged(
        public val componentId: String,
        public val query: String,
    ) : HydraUiEvent

    public data class FilterSelected(
        public val filterId: String,
        public val selected: Boolean,
    ) : HydraUiEvent

    /**
     * recordId is nullable, so an event can name an entity without naming a specific record.
     */
    public data class RecordSelected(
        public val entityId: String,
        public val recordId: String?,
    ) : HydraUiEvent

    /**
     * The value is nullable, so a field change can be reported with no value at all.
     */
    public data class FieldValueChanged(
        public val field: HydraFieldRef,
        public val value: HydraRenderValue?,
    ) : HydraUiEvent

    public data class ActionRequested(
        public val actionId: String,
    ) : HydraUiEvent

    public data class ScreenNavigationRequested(
        public val screenId: String,
    ) : HydraUiEvent
}
