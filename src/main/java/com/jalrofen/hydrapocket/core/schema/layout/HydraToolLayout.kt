/*
 * Builds one screen and four actions per entity. Buttons are tied to actions only through the
 * shared id helpers such as saveActionId, so screens and actions stay consistent even though they
 * are built by separate calls. Each screen stacks an input card, a button row, a list template and
 * an empty state. In the list template, the first field becomes the subtitle and the remaining
 * fields become labeled text. The labels are fixed four-language texts, built once when the object
 * initializes.
 */
package com.jalrofen.hydrapocket.core.schema.layout

import com.jalrofen.hydrapocket.core.schema.model.ButtonComponent
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ClearFormAction
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DateFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.DropdownComponent
import com.jalrofen.hydrapocket.core.schema.model.EmptyStateComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraAction
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraScreen
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NumberFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.SubtitleComponent
import com.jalrofen.hydrapocket.core.schema.model.TextComponent
import com.jalrofen.hydrapocket.core.schema.model.TextFieldComponent

/**
 * Builds the layout version 2 screens and actions for each entity: an input card,
 * save/update/delete/clear buttons, a list of stored items and an empty state.
 */
object HydraToolLayout {
    /**
     * This value is stored as a string in metadata under LAYOUT_VERSION_METADATA_KEY. Changing it
     * makes HydraDocumentLayoutUpgrade rebuild every document that has entities and a different
     * stored version.
     */
    const val LAYOUT_VERSION = 2

    const val LAYOUT_VERSION_METADATA_KEY = "layout_version"

    /**
     * Each label is a HydraText keyed en, es, fr and de, with English as the fallback locale.
     */
    private val SAVE_LABEL = localized("Save", "Guardar", "Enregistrer", "Speichern")
    private val UPDATE_LABEL = localized("Save changes", "Guardar cambios", "Mettre à jour", "Änderungen speichern")
    private val DELETE_LABEL = localized("Delete", "Eliminar", "Supprimer", "Löschen")
    private val CLEAR_LABEL = localized("Clear", "Limpiar", "Effacer", "Leeren")
    private val EMPTY_TITLE = localized(
        "Nothing here yet",
        "Todavía no hay datos",
        "Aucune donnée pour le moment",
        "Noch keine Daten"
    )
    private val EMPTY_MESSAGE = localized(
        "Add the first item when you are ready",
        "Añade el primer elemento cuando quieras",
        "Ajoutez le premier élément quand vous le souhaitez",
        "Füge den ersten Eintrag hinzu, wenn du bereit bist"
    )

    /**
     * Both the action ids in actions and the button actionIds in screen come from these helpers.
     * Two entities sharing an id would therefore produce duplicate action ids.
     */
    fun saveActionId(entityId: String): String = "save_$entityId"

    fun clearActionId(entityId: String): String = "clear_$entityId"

    fun updateActionId(entityId: String): String = "update_$entityId"

    fun deleteActionId(entityId: String): String = "delete_$entityId"

    /**
     * Emits four actions per entity, in the order save, clear, update, delete. For example, entity
     * "task" yields save_task, clear_task, update_task and delete_task.
     */
    fun actions(entities: List<HydraEntity>): List<HydraAction> =
        entities.flatMap { entity ->
            listOf(
                LocalSaveAction(saveActionId(entity.id), entity.id),
                ClearFormAction(clearActionId(entity.id), entity.id),
                LocalUpdateAction(updateActionId(entity.id), entity.id),
                LocalDeleteAction(deleteActionId(entity.id), entity.id)
            )
        }

    /**
     * Keeps the input order, producing one screen per entity.
     */
    fun screens(entities: List<HydraEntity>): List<HydraScreen> =
        entities.map(::screen)

    private fun screen(entity: HydraEntity): HydraScreen {
        // Every component id is a kind prefix followed by the entity id, for example root_task,
        // card_task and actions_task. The children are always placed in the order card, button
        // row, list, empty state.
        val root = ColumnComponent(
            id = "root_${entity.id}",
            children = listOf(
                CardComponent(
                    id = "card_${entity.id}",
                    children = entity.fields.map { field -> input(entity.id, field) }
                ),
                RowComponent(
                    id = "actions_${entity.id}",
                    children = listOf(
                        ButtonComponent("button_save_${entity.id}", SAVE_LABEL, saveActionId(entity.id)),
                        ButtonComponent("button_update_${entity.id}", UPDATE_LABEL, updateActionId(entity.id)),
                        ButtonComponent("button_delete_${entity.id}", DELETE_LABEL, deleteActionId(entity.id)),
                        ButtonComponent("button_clear_${entity.id}", CLEAR_LABEL, clearActionId(entity.id))
                    )
                ),
                ListComponent(
                    id = "list_${entity.id}",
                    entityId = entity.id,
                    item = listItem(entity)
                ),
                EmptyStateComponent(
                    id = "empty_${entity.id}",
                    title = EMPTY_TITLE,
                    message = EMPTY_MESSAGE
                )
            )
        )
        // For entity "task" this is screen_task, titled with displayName.
        return HydraScreen(
            id = "screen_${entity.id}",
            title = entity.displayName,
            root = root
        )
    }

    private fun listItem(entity: HydraEntity): ListItemComponent {
        // Requires at least one field, because first() throws NoSuchElementException on an empty
        // field list.
        val primary = entity.fields.first()
        // The remaining fields keep their order. For fields a, b and c, the item shows a as the
        // subtitle, then b and c as labeled text with ids list_task_b and list_task_c.
        val supporting = entity.fields.drop(1).map { field ->
            TextComponent(
                id = "list_${entity.id}_${field.id}",
                field = HydraFieldRef(entity.id, field.id),
                withLabel = true
            )
        }
        return ListItemComponent(
            id = "list_item_${entity.id}",
            children = listOf(
                SubtitleComponent(
                    id = "list_primary_${entity.id}",
                    field = HydraFieldRef(entity.id, primary.id)
                )
            ) + supporting
        )
    }

    /**
     * Because when is used here as an expression, a new HydraFieldType value will not compile
     * until it gets a branch. Input ids follow input_<entityId>_<fieldId>.
     */
    private fun input(entityId: String, field: HydraField): HydraComponent {
        val reference = HydraFieldRef(entityId, field.id)
        val id = "input_${entityId}_${field.id}"
        return when (field.type) {
            HydraFieldType.TEXT,
            HydraFieldType.MULTILINE_TEXT -> TextFieldComponent(id, reference)

            HydraFieldType.INTEGER,
            HydraFieldType.DECIMAL,
            HydraFieldType.CURRENCY,
            HydraFieldType.PERCENT -> NumberFieldComponent(id, reference)

            HydraFieldType.DATE,
            HydraFieldType.DATETIME -> DateFieldComponent(id, reference)

            HydraFieldType.ENUM,
            HydraFieldType.STATUS -> DropdownComponent(id, reference)

            // BOOLEAN maps to a TextComponent on the field reference, the type list rows use,
            // without setting withLabel.
            HydraFieldType.BOOLEAN -> TextComponent(
                id = id,
                field = reference
            )
        }
    }

    /**
     * Uses the language codes en, es, fr and de as keys, and names en as the fallback locale.
     */
    private fun localized(
        en: String,
        es: String,
        fr: String,
        de: String
    ): HydraText = HydraText(
        localizations = mapOf("en" to en, "es" to es, "fr" to fr, "de" to de),
        fallbackLocale = "en"
    )
}
