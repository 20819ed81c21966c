/*
 * Turns raw widget input into HydraUiEvent values for the renderer. Every field edit passes a
 * read-only check first and returns null for a read-only field, so the caller gets no event. Text
 * and date edits map an empty string to a null value. Number edits are parsed through
 * HydraValueFormatter, and input that does not parse is dropped. Search, filter and action events
 * carry their arguments through unchanged.
 */
package com.jalrofen.hydrapocket.core.renderer.event

import com.jalrofen.hydrapocket.core.renderer.formatting.HydraValueFormatter
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef

object HydraRendererEvents {

    fun actionRequested(actionId: String): HydraUiEvent =
        HydraUiEvent.ActionRequested(actionId = actionId)

    fun textFieldChanged(field: HydraField, ref: HydraFieldRef, raw: String): HydraUiEvent.FieldValueChanged? =
        editableEvent(field, ref, raw.takeIf { it.isNotEmpty() }?.let { HydraRenderValue.Text(it) })

    /**
     * A blank or whitespace-only string clears the value with a null payload. Unparseable text
     * such as "1,2.3" returns null, so no event is sent and the previous value stands.
     */
    fun numberFieldChanged(field: HydraField, ref: HydraFieldRef, raw: String): HydraUiEvent.FieldValueChanged? {
        if (field.display.readOnly) return null
        raw.ifBlank { return HydraUiEvent.FieldValueChanged(ref, null) }
        val number = HydraValueFormatter.parseNumber(raw) ?: return null
        return HydraUiEvent.FieldValueChanged(ref, HydraRenderValue.Number(number))
    }

    fun dateFieldChanged(field: HydraField, ref: HydraFieldRef, raw: String): HydraUiEvent.FieldValueChanged? =
        editableEvent(field, ref, raw.takeIf { it.isNotEmpty() }?.let { HydraRenderValue.Text(it) })

    fun dropdownChanged(field: HydraField, ref: HydraFieldRef, optionId: String): HydraUiEvent.FieldValueChanged? =
        editableEvent(field, ref, HydraRenderValue.Text(optionId))

    fun searchChanged(componentId: String, query: String): HydraUiEvent =
        HydraUiEvent.SearchChanged(componentId, query)

    fun filterSelected(filterId: String, selected: Boolean): HydraUiEvent =
        HydraUiEvent.FilterSelected(filterId, selected)

    private fun editableEvent(
        field: HydraField,
        ref: HydraFieldRef,
        value: HydraRenderValue?
    ): HydraUiEvent.FieldValueChanged? {
        if (field.display.readOnly) return null
        return HydraUiEvent.FieldValueChanged(ref, value)
    }
}
