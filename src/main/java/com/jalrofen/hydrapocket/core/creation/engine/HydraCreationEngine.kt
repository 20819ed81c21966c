/*
 * Builds tool documents from blueprints: a draft is started from a registry blueprint, changed one
 * command at a time, and then turned into a validated HydraDocument. Each edit returns a new draft
 * copy instead of changing the old one, so a rejected command leaves the caller's draft as it was.
 * Limits are checked after every edit and again at creation, because create accepts any draft.
 * Building maps the enabled modules to entities, derives relations and capabilities, and passes
 * screens and actions to HydraToolLayout before the validator decides.
 */
package com.jalrofen.hydrapocket.core.creation.engine

import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.creation.intent.HydraIntentRouter
import com.jalrofen.hydrapocket.core.creation.intent.IntentRoutingResult
import com.jalrofen.hydrapocket.core.creation.model.CREATION_ENGINE_VERSION
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationCommand
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationError
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMetadata
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSummary
import com.jalrofen.hydrapocket.core.creation.model.HydraFieldProposal
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleId
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleSelection
import com.jalrofen.hydrapocket.core.creation.model.HydraModuleSummary
import com.jalrofen.hydrapocket.core.creation.policy.HydraCreationLimits
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.layout.HydraToolLayout
import com.jalrofen.hydrapocket.core.schema.model.HydraCapability
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraEnumOption
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldDisplay
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraRelation
import com.jalrofen.hydrapocket.core.schema.model.HydraRelationCardinality
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.model.SUPPORTED_SCHEMA_VERSION
import com.jalrofen.hydrapocket.core.schema.validation.HydraTypedDocumentValidator
import java.util.UUID

/**
 * The default idGenerator removes the dashes from a random UUID's lowercase hex, keeps 24
 * characters and adds the "tool_" prefix, giving 29 characters. That result always passes safeId,
 * because it starts with 't' and uses only lowercase letters, digits and an underscore. A custom
 * generator is checked the same way in create.
 */
class HydraCreationEngine(
    private val router: HydraIntentRouter = HydraIntentRouter(),
    private val validator: HydraTypedDocumentValidator = HydraTypedDocumentValidator(),
    private val idGenerator: () -> String = { "tool_${UUID.randomUUID().toString().replace("-", "").take(24)}" }
) {
    // Goal routing is passed straight to the router; this engine adds nothing to it.
    fun suggest(goal: String, localeTag: String): IntentRoutingResult =
        router.route(goal, localeTag)

    fun startDraft(
        blueprintId: String,
        toolName: String? = null
    ): DraftResult {
        // An unknown blueprint id returns a failure and produces no draft.
        val blueprint = HydraBlueprintRegistry.blueprint(blueprintId)
            ?: return DraftResult.Failure(
                HydraCreationError(
                    HydraCreationErrorCode.UNKNOWN_BLUEPRINT,
                    "Blueprint is not available"
                )
            )
        // Default modules come first and start enabled. Optional modules follow and start
        // disabled, so the draft lists every module the blueprint offers. Each module's starting
        // fields come from the registry's module definition.
        val modules = (blueprint.defaultModules + blueprint.optionalModules).map { module ->
            HydraModuleSelection(
                id = module,
                enabled = module in blueprint.defaultModules,
                fields = HydraBlueprintRegistry.module(module).fields
            )
        }
        // When no toolName is given, the name falls back to the blueprint's English localization.
        return DraftResult.Ready(
            HydraCreationDraft(
                blueprintId = blueprint.id,
                blueprintVersion = blueprint.version,
                toolName = toolName ?: blueprint.name.localizations["en"].orEmpty(),
                modules = modules
            )
        )
    }

    // Returns either a new draft or a failure, and never changes the input draft. editCount is
    // raised only when a command succeeds and the result passes the module and field limits, so
    // rejected commands don't use up the edit allowance.
    fun apply(draft: HydraCreationDraft, command: HydraCreationCommand): DraftResult {
        // A draft accepts at most 50 edits.
        if (draft.editCount >= HydraCreationLimits.MAX_EDIT_COMMANDS) {
            return limitFailure()
        }
        val next = when (command) {
            is HydraCreationCommand.RenameTool -> {
                // The name is trimmed before its length is checked, so surrounding spaces don't
                // count toward the limit and a name made only of spaces is rejected.
                val name = command.name.trim()
                if (name.isEmpty() || name.length > HydraCreationLimits.MAX_TOOL_NAME) return invalidCommand()
                draft.copy(toolName = name)
            }
            is HydraCreationCommand.EnableModule -> {
                // updateModule returns null when no module has this id, and the elvis operator
                // turns that into an invalid-command failure.
                updateModule(draft, command.module) { it.copy(enabled = true) } ?: return invalidCommand()
            }
            is HydraCreationCommand.DisableModule -> {
                val enabledCount = draft.modules.count { it.enabled }
                // This keeps at least one module enabled. With only module A enabled, disabling A
                // fails. Disabling an already disabled module B is still accepted and counts as an
                // edit.
                if (enabledCount <= 1 && draft.modules.any { it.id == command.module && it.enabled }) {
                    return invalidCommand()
                }
                updateModule(draft, command.module) { it.copy(enabled = false) } ?: return invalidCommand()
            }
            is HydraCreationCommand.AddField -> {
                // A field id must match the same pattern as document ids. The label length is
                // measured with labelLength, so a localized label is judged by its longest
                // translation.
                if (!safeId(command.field.id) || command.field.label.labelLength() > HydraCreationLimits.MAX_FIELD_NAME) return invalidCommand()
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                // Field ids must be unique within a module. The same id may still appear in a
                // different module.
                if (module.fields.any { it.id == command.field.id }) return invalidCommand()
                updateModule(draft, command.module) {
                    it.copy(fields = it.fields + command.field)
                } ?: return invalidCommand()
            }
            is HydraCreationCommand.RenameField -> {
                // Unlike AddField, a rename also rejects a label of length zero.
                if (command.label.labelLength() == 0 || command.label.labelLength() > HydraCreationLimits.MAX_FIELD_NAME) return invalidCommand()
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                if (module.fields.none { it.id == command.fieldId }) return invalidCommand()
                updateField(draft, command.module, command.fieldId) { it.copy(label = command.label) }
                    ?: return invalidCommand()
            }
            is HydraCreationCommand.RemoveField -> {
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                val field = module.fields.firstOrNull { it.id == command.fieldId } ?: return invalidCommand()
                // Required fields can't be removed, and every module keeps at least one field.
                // buildDocument relies on that first field for primaryDisplayFieldId.
                if (field.required || module.fields.size <= 1) return invalidCommand()
                updateModule(draft, command.module) { current ->
                    current.copy(fields = current.fields.filterNot { it.id == command.fieldId })
                } ?: return invalidCommand()
            }
            is HydraCreationCommand.SetFieldRequired -> {
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                if (module.fields.none { it.id == command.fieldId }) return invalidCommand()
                updateField(draft, command.module, command.fieldId) { it.copy(required = command.required) }
                    ?: return invalidCommand()
            }
            is HydraCreationCommand.SetFieldReadOnly -> {
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                if (module.fields.none { it.id == command.fieldId }) return invalidCommand()
                updateField(draft, command.module, command.fieldId) { it.copy(readOnly = command.readOnly) }
                    ?: return invalidCommand()
            }
            is HydraCreationCommand.MoveField -> {
                val module = draft.modules.firstOrNull { it.id == command.module } ?: return invalidCommand()
                val index = module.fields.indexOfFirst { it.id == command.fieldId }
                // newIndex is checked against the list before removal. After the removal, an index
                // of size-1 still means "append at the end". For example, moving a to index 2 in
                // [a,b,c] gives [b,c] and then [b,c,a].
                if (index < 0 || command.newIndex !in module.fields.indices) return invalidCommand()
                updateModule(draft, command.module) { current ->
                    val mutable = current.fields.toMutableList()
                    val field = mutable.removeAt(index)
                    mutable.add(command.newIndex, field)
                    current.copy(fields = mutable)
                } ?: return invalidCommand()
            }
        }
        // At most 12 enabled modules with 120 fields in total.
        if (next.enabledModules().size > HydraCreationLimits.MAX_MODULES ||
            next.enabledModules().sumOf { it.fields.size } > HydraCreationLimits.MAX_FIELDS_TOTAL
        ) {
            return limitFailure()
        }
        // The count comes from next, which is a copy of draft, so the stored count goes up by
        // exactly one.
        return DraftResult.Ready(next.copy(editCount = next.editCount + 1))
    }

    // Only enabled modules are listed. Module names come from the registry, not from the draft.
    fun summarize(draft: HydraCreationDraft): HydraCreationSummary =
        HydraCreationSummary(
            toolName = draft.toolName,
            modules = draft.enabledModules().map { selection ->
                HydraModuleSummary(
                    name = HydraBlueprintRegistry.module(selection.id).name,
                    fields = selection.fields.map { it.label }
                )
            }
        )

    fun create(draft: HydraCreationDraft): HydraCreationResult {
        val enabled = draft.enabledModules()
        // These limits are checked again because a draft may not have come through apply. A draft
        // with no enabled modules is rejected here as well.
        if (enabled.isEmpty() ||
            enabled.size > HydraCreationLimits.MAX_MODULES ||
            enabled.sumOf { it.fields.size } > HydraCreationLimits.MAX_FIELDS_TOTAL
        ) {
            return HydraCreationResult.Failure(
                HydraCreationError(
                    HydraCreationErrorCode.LIMIT_EXCEEDED,
                    "The proposed tool exceeds creation limits"
                )
            )
        }
        val id = idGenerator()
        if (!safeId(id)) {
            return HydraCreationResult.Failure(
                HydraCreationError(
                    HydraCreationErrorCode.UNSUPPORTED_CONFIGURATION,
                    "A safe internal identifier could not be created"
                )
            )
        }
        // The document is built only from enabled modules. Disabled selections and their fields
        // are left out completely.
        val document = buildDocument(id, draft, enabled)
        // On success, the returned document is the validator's validatedDocument, not the one
        // built here, and documentId records the generated id.
        return when (val result = validator.validate(document)) {
            is HydraSchemaResult.Failure -> HydraCreationResult.Failure(
                HydraCreationError(
                    HydraCreationErrorCode.SCHEMA_REJECTED,
                    "The proposed tool could not be safely validated",
                    result.errors
                )
            )
            is HydraSchemaResult.Success -> HydraCreationResult.Success(
                document = result.validatedDocument,
                metadata = HydraCreationMetadata(
                    engineVersion = CREATION_ENGINE_VERSION,
                    blueprintId = draft.blueprintId,
                    blueprintVersion = draft.blueprintVersion,
                    documentId = id,
                    moduleIds = enabled.map { it.id }
                ),
                summary = summarize(draft)
            )
        }
    }

    // Returns null only when no module has moduleId. Otherwise every matching module is
    // transformed and the module order is kept.
    private fun updateModule(
        draft: HydraCreationDraft,
        moduleId: HydraModuleId,
        transform: (HydraModuleSelection) -> HydraModuleSelection
    ): HydraCreationDraft? {
        if (draft.modules.none { it.id == moduleId }) return null
        return draft.copy(
            modules = draft.modules.map {
                if (it.id == moduleId) transform(it) else it
            }
        )
    }

    // Fields that don't match fieldId pass through unchanged. If the module exists but the field
    // doesn't, the draft is returned unchanged rather than null, which is why apply checks that
    // the field exists first.
    private fun updateField(
        draft: HydraCreationDraft,
        moduleId: HydraModuleId,
        fieldId: String,
        transform: (HydraFieldProposal) -> HydraFieldProposal
    ): HydraCreationDraft? =
        updateModule(draft, moduleId) { module ->
            module.copy(
                fields = module.fields.map {
                    if (it.id == fieldId) transform(it) else it
                }
            )
        }

    private fun buildDocument(
        id: String,
        draft: HydraCreationDraft,
        modules: List<HydraModuleSelection>
    ): HydraDocument {
        // Each module becomes one entity whose id is the lowercase name of the module enum. The
        // first field in the module's current order becomes the primary display field.
        val entities = modules.map { module ->
            HydraEntity(
                id = module.id.entityId(),
                displayName = HydraBlueprintRegistry.module(module.id).name,
                fields = module.fields.map { proposal ->
                    HydraField(
                        id = proposal.id,
                        label = proposal.label,
                        type = proposal.type,
                        required = proposal.required,
                        options = proposal.options.map {
                            // Each option pair becomes an HydraEnumOption, in the order (first,
                            // second).
                            HydraEnumOption(it.first, it.second)
                        },
                        display = HydraFieldDisplay(
                            multilineLines = if (proposal.type == HydraFieldType.MULTILINE_TEXT) 3 else null,
                            readOnly = proposal.readOnly
                        )
                    )
                },
                primaryDisplayFieldId = module.fields.firstOrNull()?.id
            )
        }
        // Relations are worked out from the set of enabled module ids, so a relation exists only
        // when both of its ends are enabled.
        val relations = buildRelations(modules.map { it.id }.toSet())
        // DATA is always present. MULTI_SCREEN is added when more than one entity exists, and
        // RELATIONS when at least one relation was produced.
        val capabilities = buildSet {
            add(HydraCapability.DATA)
            if (modules.size > 1) add(HydraCapability.MULTI_SCREEN)
            if (relations.isNotEmpty()) add(HydraCapability.RELATIONS)
        }
        // The metadata records the engine version, blueprint id and version, and layout version as
        // strings, so a document can be traced back to how it was built.
        return HydraDocument(
            schemaVersion = SUPPORTED_SCHEMA_VERSION,
            id = id,
            name = HydraText(draft.toolName),
            metadata = mapOf(
                "creation_engine_version" to CREATION_ENGINE_VERSION.toString(),
                "blueprint_id" to draft.blueprintId,
                "blueprint_version" to draft.blueprintVersion.toString(),
                HydraToolLayout.LAYOUT_VERSION_METADATA_KEY to HydraToolLayout.LAYOUT_VERSION.toString()
            ),
            capabilities = capabilities,
            entities = entities,
            relations = relations,
            screens = HydraToolLayout.screens(entities),
            actions = HydraToolLayout.actions(entities)
        )
    }

    private fun buildRelations(modules: Set<HydraModuleId>): List<HydraRelation> {
        // A fixed table of parent-to-child links, each with its relation id.
        val pairs = listOf(
            Triple(HydraModuleId.CUSTOMERS, HydraModuleId.JOBS, "customers_jobs"),
            Triple(HydraModuleId.JOBS, HydraModuleId.MATERIALS, "jobs_materials"),
            Triple(HydraModuleId.JOBS, HydraModuleId.PAYMENTS, "jobs_payments"),
            Triple(HydraModuleId.VEHICLES, HydraModuleId.MAINTENANCE, "vehicles_maintenance"),
            Triple(HydraModuleId.SUPPLIERS, HydraModuleId.ORDERS, "suppliers_orders"),
            Triple(HydraModuleId.PROJECTS, HydraModuleId.TASKS, "projects_tasks")
        )
        // With CUSTOMERS and JOBS enabled but not MATERIALS or PAYMENTS, this yields only
        // customers_jobs, linking "customers" to "jobs" as one-to-many.
        return pairs.filter { it.first in modules && it.second in modules }.map { (from, to, id) ->
            HydraRelation(
                id = id,
                sourceEntityId = from.entityId(),
                targetEntityId = to.entityId(),
                cardinality = HydraRelationCardinality.ONE_TO_MANY
            )
        }
    }

    // Relation endpoints use this same derivation, so entity ids and relation ids stay consistent.
    private fun HydraModuleId.entityId(): String = name.lowercase()

    private fun HydraCreationDraft.enabledModules(): List<HydraModuleSelection> =
        modules.filter { it.enabled }

    // The id must start with a lowercase letter, followed by up to 63 lowercase letters, digits or
    // underscores, for 1 to 64 characters in total.
    private fun safeId(value: String): Boolean = Regex("^[a-z][a-z0-9_]{0,63}$").matches(value)

    // A literal label is measured by its own length. Without a literal, the longest localization
    // is used, and with neither the length is 0. For example, localizations of 5 and 9 characters
    // give 9.
    private fun HydraText.labelLength(): Int =
        literal?.length ?: localizations.values.maxOfOrNull { it.length } ?: 0

    private fun invalidCommand() = DraftResult.Failure(
        HydraCreationError(
            HydraCreationErrorCode.INVALID_COMMAND,
            "That change cannot be applied"
        )
    )

    // Used both for the edit-count check and for the module and field totals after a command, so
    // callers can't tell which limit was hit from the error code alone.
    private fun limitFailure() = DraftResult.Failure(
        HydraCreationError(
            HydraCreationErrorCode.LIMIT_EXCEEDED,
            "The change exceeds safe creation limits"
        )
    )

    private fun localized(en: String, es: String, fr: String, de: String) =
        HydraBlueprintRegistry.localized(en, es, fr, de)
}
