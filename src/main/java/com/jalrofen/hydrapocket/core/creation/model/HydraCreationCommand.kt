/*
 * Defines the closed set of edit commands for a tool under creation. Field commands name a module
 * by HydraModuleId and a field by its string id, while tool renaming and module enabling or
 * disabling need no field. Because the interface is sealed, a when over its cases can be
 * exhaustive without an else branch.
 */
package com.jalrofen.hydrapocket.core.creation.model

import com.jalrofen.hydrapocket.core.schema.model.HydraText

sealed interface HydraCreationCommand {
    data class AddField(
        val module: HydraModuleId,
        val field: HydraFieldProposal,
    ) : HydraCreationCommand

    data class RemoveField(
        val module: HydraModuleId,
        val fieldId: String,
    ) : HydraCreationCommand

    /**
     * newIndex is only the requested position, and nothing here checks it against the module's
     * field count.
     */
    data class MoveField(
        val module: HydraModuleId,
        val fieldId: String,
        val newIndex: Int,
    ) : HydraCreationCommand

    data class RenameField(
        val module: HydraModuleId,
        val fieldId: String,
        val label: HydraText,
    ) : HydraCreationCommand

    data class RenameTool(val name: String) : HydraCreationCommand

    data class EnableModule(val module: HydraModuleId) : HydraCreationCommand

    data class DisableModule(val module: HydraModuleId) : HydraCreationCommand

    data class SetFieldRequired(
        val module: HydraModuleId,
        val fieldId: String,
        val required: Boolean,
    ) : HydraCreationCommand

    data class SetFieldReadOnly(
        val module: HydraModuleId,
        val fieldId: String,
        val readOnly: Boolean,
    ) : HydraCreationCommand
}
