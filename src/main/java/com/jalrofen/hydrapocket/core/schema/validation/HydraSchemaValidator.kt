/*
 * Checks a parsed HydraDocument against structural, reference and size rules and collects every
 * violation as a HydraSchemaError with a path like "$.screens[0].root.id", rather than stopping at
 * the first problem. validate drives the pass: it checks top-level counts and id uniqueness, then
 * builds id-keyed maps of entities, screens, actions and calculations that the later helpers use
 * to resolve references. Component trees and calculation expressions are walked with explicit
 * stacks that carry path and depth, and their node counts feed the size limits. The capability
 * check runs last and derives the required capabilities from the document's content. Every helper
 * appends to one shared errors list through error(), and the class keeps no per-call state.
 */
package com.jalrofen.hydrapocket.core.schema.validation

import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaError
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaErrorCode
import com.jalrofen.hydrapocket.core.schema.limits.HydraSchemaLimits
import com.jalrofen.hydrapocket.core.schema.model.BadgeComponent
import com.jalrofen.hydrapocket.core.schema.model.BooleanValue
import com.jalrofen.hydrapocket.core.schema.model.ButtonComponent
import com.jalrofen.hydrapocket.core.schema.model.CalculationConstant
import com.jalrofen.hydrapocket.core.schema.model.CalculationField
import com.jalrofen.hydrapocket.core.schema.model.CalculationOperation
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ClearFormAction
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DateFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.DecimalValue
import com.jalrofen.hydrapocket.core.schema.model.DividerComponent
import com.jalrofen.hydrapocket.core.schema.model.DropdownComponent
import com.jalrofen.hydrapocket.core.schema.model.EmptyStateComponent
import com.jalrofen.hydrapocket.core.schema.model.FilterChipComponent
import com.jalrofen.hydrapocket.core.schema.model.FilterListAction
import com.jalrofen.hydrapocket.core.schema.model.HydraAction
import com.jalrofen.hydrapocket.core.schema.model.HydraCalculation
import com.jalrofen.hydrapocket.core.schema.model.HydraCalculationNode
import com.jalrofen.hydrapocket.core.schema.model.HydraCalculationOperator
import com.jalrofen.hydrapocket.core.schema.model.HydraCapability
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.model.HydraEntity
import com.jalrofen.hydrapocket.core.schema.model.HydraField
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldRef
import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraFilter
import com.jalrofen.hydrapocket.core.schema.model.HydraFilterOperator
import com.jalrofen.hydrapocket.core.schema.model.HydraRelation
import com.jalrofen.hydrapocket.core.schema.model.HydraRelationCardinality
import com.jalrofen.hydrapocket.core.schema.model.HydraScreen
import com.jalrofen.hydrapocket.core.schema.model.HydraSort
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import com.jalrofen.hydrapocket.core.schema.model.HydraValue
import com.jalrofen.hydrapocket.core.schema.model.InfoBoxComponent
import com.jalrofen.hydrapocket.core.schema.model.IntegerValue
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NavigateAction
import com.jalrofen.hydrapocket.core.schema.model.NumberFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.ProgressBarComponent
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.SUPPORTED_SCHEMA_VERSION
import com.jalrofen.hydrapocket.core.schema.model.SearchBarComponent
import com.jalrofen.hydrapocket.core.schema.model.ShowDialogAction
import com.jalrofen.hydrapocket.core.schema.model.SortListAction
import com.jalrofen.hydrapocket.core.schema.model.StatsCardComponent
import com.jalrofen.hydrapocket.core.schema.model.SubtitleComponent
import com.jalrofen.hydrapocket.core.schema.model.TextComponent
import com.jalrofen.hydrapocket.core.schema.model.TextFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.TextValue
import com.jalrofen.hydrapocket.core.schema.model.TitleComponent

class HydraSchemaValidator {
    /**
     * Starts with a lowercase letter followed by up to 63 lowercase letters, digits or
     * underscores, so ids are 1 to 64 characters: "task_list" passes, while "Task", "1abc" and ""
     * fail. Metadata keys are checked against it too.
     */
    private val safeId = Regex("^[a-z][a-z0-9_]{0,63}$")
    /**
     * Two lowercase letters, optionally followed by a hyphen and two uppercase letters: "en" and
     * "pt-BR" pass, while "en-us" and "eng" fail.
     */
    private val safeLocale = Regex("^[a-z]{2}(-[A-Z]{2})?$")

    /**
     * Returns all errors in the order the checks ran; an empty list means no rule was broken. No
     * check returns early, so one document can produce many errors.
     */
    fun validate(document: HydraDocument): List<HydraSchemaError> {
        val errors = mutableListOf<HydraSchemaError>()
        // A version mismatch is recorded, but validation continues so the remaining errors are
        // still reported.
        if (document.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            error(errors, HydraSchemaErrorCode.UNSUPPORTED_SCHEMA_VERSION, "$.schemaVersion", "Unsupported schema version")
        }
        validateId(document.id, "$.id", errors)
        validateText(document.name, "$.name", errors)
        document.description?.let { validateText(it, "$.description", errors) }
        validateMetadata(document.metadata, "$.metadata", errors)
        limit(document.entities.size, HydraSchemaLimits.MAX_ENTITIES, "$.entities", errors)
        limit(document.relations.size, HydraSchemaLimits.MAX_RELATIONS, "$.relations", errors)
        limit(document.screens.size, HydraSchemaLimits.MAX_SCREENS, "$.screens", errors)
        limit(document.actions.size, HydraSchemaLimits.MAX_ACTIONS, "$.actions", errors)
        limit(document.calculations.size, HydraSchemaLimits.MAX_CALCULATIONS, "$.calculations", errors)
        // Uniqueness is reported before the maps below are built. With duplicates, associateBy
        // keeps the last entry for an id, so references resolve to that one.
        unique(document.entities.map { it.id }, "$.entities", errors)
        unique(document.relations.map { it.id }, "$.relations", errors)
        unique(document.screens.map { it.id }, "$.screens", errors)
        unique(document.actions.map { it.id }, "$.actions", errors)
        unique(document.calculations.map { it.id }, "$.calculations", errors)
        // These maps are built before any section is walked. That lets a button be checked against
        // actions and a navigation against screens regardless of the order in which the sections
        // are validated.
        val entitiesById = document.entities.associateBy { it.id }
        val screensById = document.screens.associateBy { it.id }
        val actionsById = document.actions.associateBy { it.id }
        val calculationsById = document.calculations.associateBy { it.id }
        document.entities.forEachIndexed { i, e -> validateEntity(e, "$.entities[$i]", errors) }
        document.relations.forEachIndexed { i, r -> validateRelation(r, entitiesById, "$.relations[$i]", errors) }
        // Running total across all screens, checked against the document-wide limit after the
        // loop.
        var components = 0
        document.screens.forEachIndexed { i, screen ->
            val base = "$.screens[$i]"
            validateId(screen.id, "$base.id", errors)
            validateText(screen.title, "$base.title", errors)
            limit(screen.filters.size, HydraSchemaLimits.MAX_FILTERS_PER_SCREEN, "$base.filters", errors)
            limit(screen.sorts.size, HydraSchemaLimits.MAX_SORTS_PER_SCREEN, "$base.sorts", errors)
            unique(screen.filters.map { it.id }, "$base.filters", errors)
            unique(screen.sorts.map { it.id }, "$base.sorts", errors)
            screen.filters.forEachIndexed { j, filter -> validateFilter(filter, entitiesById, "$base.filters[$j]", errors) }
            screen.sorts.forEachIndexed { j, sort -> validateSort(sort, entitiesById, "$base.sorts[$j]", errors) }
            // A fresh set for each screen, so component ids only need to be unique within a
            // screen; the same id may appear on two screens.
            val componentIds = mutableSetOf<String>()
            // The root starts at depth 1. The returned count includes nodes that went past the
            // depth limit.
            val screenComponentCount = validateComponent(screen.root, entitiesById, actionsById, calculationsById, screen, "$base.root", 1, componentIds, errors)
            components += screenComponentCount
            // The per-screen limit is reported at the root path, while the total limit below is
            // reported at "$.screens".
            limit(screenComponentCount, HydraSchemaLimits.MAX_COMPONENTS_PER_SCREEN, "$base.root", errors)
        }
        limit(components, HydraSchemaLimits.MAX_TOTAL_COMPONENTS, "$.screens", errors)
        document.actions.forEachIndexed { i, action -> validateAction(action, entitiesById, screensById, "$.actions[$i]", errors) }
        document.calculations.forEachIndexed { i, calculation ->
            val base = "$.calculations[$i]"
            validateId(calculation.id, "$base.id", errors)
            // The expression root starts at depth 1, so MAX_CALCULATION_DEPTH counts levels
            // including the root.
            val nodeCount = validateCalculation(calculation.expression, entitiesById, "$base.expression", 1, errors)
            limit(nodeCount, HydraSchemaLimits.MAX_CALCULATION_NODES, "$base.expression", errors)
        }
        // Runs last because it looks at the whole document, not at any one section.
        validateCapabilities(document, errors)
        return errors
    }

    /**
     * Checks an entity's own id, name and metadata, then its fields. primaryDisplayFieldId must
     * name one of this entity's fields; only its existence is checked, not its type.
     */
    private fun validateEntity(entity: HydraEntity, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(entity.id, "$path.id", errors)
        validateText(entity.displayName, "$path.displayName", errors)
        validateMetadata(entity.metadata, "$path.metadata", errors)
        limit(entity.fields.size, HydraSchemaLimits.MAX_FIELDS_PER_ENTITY, "$path.fields", errors)
        unique(entity.fields.map { it.id }, "$path.fields", errors)
        // If field ids repeat, the last field wins here, but the duplicate has already been
        // reported by unique().
        val fields = entity.fields.associateBy { it.id }
        entity.primaryDisplayFieldId?.let {
            if (it !in fields) error(errors, HydraSchemaErrorCode.UNKNOWN_FIELD, "$path.primaryDisplayFieldId", "Primary display field does not exist")
        }
        entity.fields.forEachIndexed { index, field -> validateField(field, "$path.fields[$index]", errors) }
    }

    /**
     * Checks one field's id, label, options, default value, validation rule and display settings;
     * several errors can be recorded for one field.
     */
    private fun validateField(field: HydraField, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(field.id, "$path.id", errors)
        validateText(field.label, "$path.label", errors)
        limit(field.options.size, HydraSchemaLimits.MAX_ENUM_OPTIONS, "$path.options", errors)
        unique(field.options.map { it.id }, "$path.options", errors)
        field.options.forEachIndexed { i, option ->
            validateId(option.id, "$path.options[$i].id", errors)
            validateText(option.label, "$path.options[$i].label", errors)
        }
        // This check and the next one are complementary: options are forbidden on types other than
        // ENUM and STATUS, and required on those two, so a field gets at most one of these two
        // errors.
        if (field.type !in setOf(HydraFieldType.ENUM, HydraFieldType.STATUS) && field.options.isNotEmpty()) {
            error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.options", "Options require ENUM or STATUS")
        }
        if (field.type in setOf(HydraFieldType.ENUM, HydraFieldType.STATUS) && field.options.isEmpty()) {
            error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.options", "ENUM and STATUS require options")
        }
        // The default value's variant must fit the field type according to valueCompatible; for
        // example, an IntegerValue default on a DECIMAL field is a mismatch.
        field.defaultValue?.let { value ->
            if (!valueCompatible(value, field.type)) error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, "$path.defaultValue", "Default value does not match field type")
        }
        field.validation?.let { rule ->
            if ((rule.minLength ?: 0) < 0 || (rule.maxLength ?: 0) < 0 || rule.minLength != null && rule.maxLength != null && rule.minLength > rule.maxLength)
                error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.validation", "Invalid length range")
            // This can fire together with the range error above, since the two conditions are
            // checked independently.
            if ((rule.maxLength ?: 0) > HydraSchemaLimits.MAX_TEXT_LENGTH)
                error(errors, HydraSchemaErrorCode.LIMIT_EXCEEDED, "$path.validation.maxLength", "Text limit exceeds platform maximum")
            // Equal bounds are accepted; only min greater than max is rejected.
            if (rule.minNumber != null && rule.maxNumber != null && rule.minNumber > rule.maxNumber)
                error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.validation", "Invalid numeric range")
            // The range is inclusive: 0 and 8 are accepted, while 9 or -1 are rejected.
            if (rule.decimalPrecision != null && rule.decimalPrecision !in 0..8)
                error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.validation.decimalPrecision", "Precision must be between 0 and 8")
        }
        // Inclusive 1 to 20, checked whenever the value is set, whatever the field type.
        if (field.display.multilineLines != null && field.display.multilineLines !in 1..20)
            error(errors, HydraSchemaErrorCode.INVALID_FIELD, "$path.display.multilineLines", "Line count must be between 1 and 20")
    }

    /**
     * The source and target are checked independently, so two unknown entities yield two errors. A
     * relation from an entity to itself is rejected only for ONE_TO_ONE; other cardinalities may
     * be self-referential.
     */
    private fun validateRelation(relation: HydraRelation, entities: Map<String, HydraEntity>, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(relation.id, "$path.id", errors)
        if (relation.sourceEntityId !in entities) error(errors, HydraSchemaErrorCode.UNKNOWN_ENTITY, "$path.sourceEntityId", "Source entity does not exist")
        if (relation.targetEntityId !in entities) error(errors, HydraSchemaErrorCode.UNKNOWN_ENTITY, "$path.targetEntityId", "Target entity does not exist")
        if (relation.sourceEntityId == relation.targetEntityId && relation.cardinality == HydraRelationCardinality.ONE_TO_ONE) {
            error(errors, HydraSchemaErrorCode.INVALID_RELATION, path, "Self-referential one-to-one relation is not accepted in v1")
        }
    }

    /**
     * One pending stack entry: the node, together with the path and depth it would have had in a
     * recursive call, so errors can still name their location.
     */
    private data class ComponentFrame(
        val component: HydraComponent,
        val path: String,
        val depth: Int,
    )

    /**
     * The same role as ComponentFrame, for calculation nodes.
     */
    private data class CalculationFrame(
        val node: HydraCalculationNode,
        val path: String,
        val depth: Int,
    )

    // Walks the component tree with an explicit stack and returns the number of visited nodes.
    private fun validateComponent(
        component: HydraComponent,
        entities: Map<String, HydraEntity>,
        actions: Map<String, HydraAction>,
        calculations: Map<String, HydraCalculation>,
        screen: HydraScreen,
        path: String,
        depth: Int,
        componentIds: MutableSet<String>,
        errors: MutableList<HydraSchemaError>,
    ): Int {
        /**
         * The stack is LIFO, and children are pushed in order, so siblings are visited last-first
         * and their errors appear in reverse sibling order. Nesting depth never grows the call
         * stack.
         */
        val stack = ArrayDeque<ComponentFrame>()
        stack.addLast(ComponentFrame(component, path, depth))
        var count = 0
        while (stack.isNotEmpty()) {
            val currentFrame = stack.removeLast()
            // A node is counted before the depth test, so a node just past the limit still adds to
            // the screen's component count.
            count += 1
            val currentPath = currentFrame.path
            val currentDepth = currentFrame.depth
            val current = currentFrame.component
            // continue skips both the id check and the pushing of children. Everything below an
            // over-deep node is neither validated nor counted, and only one error is recorded for
            // that node.
            if (currentDepth > HydraSchemaLimits.MAX_UI_DEPTH) {
                error(errors, HydraSchemaErrorCode.LIMIT_EXCEEDED, currentPath, "UI tree exceeds maximum depth")
                continue
            }
            validateId(current.id, "$currentPath.id", errors)
            // add returns false when the id was already seen on this screen; the first occurrence
            // is kept and each later one is reported.
            if (!componentIds.add(current.id)) error(errors, HydraSchemaErrorCode.DUPLICATE_ID, "$currentPath.id", "Duplicate component id in screen")
            when (current) {
                is ColumnComponent -> current.children.forEachIndexed { i, child ->
                    stack.addLast(ComponentFrame(child, "$currentPath.children[$i]", currentDepth + 1))
                }
                is RowComponent -> current.children.forEachIndexed { i, child ->
                    stack.addLast(ComponentFrame(child, "$currentPath.children[$i]", currentDepth + 1))
                }
                is CardComponent -> current.children.forEachIndexed { i, child ->
                    stack.addLast(ComponentFrame(child, "$currentPath.children[$i]", currentDepth + 1))
                }
                is ListItemComponent -> current.children.forEachIndexed { i, child ->
                    stack.addLast(ComponentFrame(child, "$currentPath.children[$i]", currentDepth + 1))
                }
                is ListComponent -> {
                    // The list's entity must exist. The item template is pushed one level deeper
                    // and is validated like any other component.
                    requireEntity(current.entityId, entities, "$currentPath.entityId", errors)
                    stack.addLast(ComponentFrame(current.item, "$currentPath.item", currentDepth + 1))
                }
                is TextComponent -> validateTextBinding(current.text, current.field, entities, currentPath, errors)
                is TitleComponent -> validateTextBinding(current.text, current.field, entities, currentPath, errors)
                is SubtitleComponent -> validateTextBinding(current.text, current.field, entities, currentPath, errors)
                is BadgeComponent -> validateTextBinding(current.text, current.field, entities, currentPath, errors)
                is TextFieldComponent -> requireField(
                    current.field,
                    entities,
                    setOf(HydraFieldType.TEXT, HydraFieldType.MULTILINE_TEXT),
                    "$currentPath.field",
                    errors,
                )
                is NumberFieldComponent -> requireField(
                    current.field,
                    entities,
                    numericTypes,
                    "$currentPath.field",
                    errors,
                )
                is DateFieldComponent -> requireField(
                    current.field,
                    entities,
                    setOf(HydraFieldType.DATE, HydraFieldType.DATETIME),
                    "$currentPath.field",
                    errors,
                )
                is DropdownComponent -> requireField(
                    current.field,
                    entities,
                    setOf(HydraFieldType.ENUM, HydraFieldType.STATUS),
                    "$currentPath.field",
                    errors,
                )
                is ProgressBarComponent -> requireField(current.field, entities, numericTypes, "$currentPath.field", errors)
                is ButtonComponent -> {
                    // Only the existence of the action id in the document's action map is checked.
                    validateText(current.label, "$currentPath.label", errors)
                    if (current.actionId !in actions) error(errors, HydraSchemaErrorCode.INVALID_ACTION, "$currentPath.actionId", "Button action does not exist")
                }
                is EmptyStateComponent -> {
                    validateText(current.title, "$currentPath.title", errors)
                    current.message?.let { validateText(it, "$currentPath.message", errors) }
                }
                is StatsCardComponent -> {
                    validateText(current.title, "$currentPath.title", errors)
                    // Only the existence of the calculation id is checked here. The expression
                    // itself is validated in validate's calculation loop.
                    if (current.calculationId !in calculations) error(errors, HydraSchemaErrorCode.INVALID_CALCULATION, "$currentPath.calculationId", "Calculation does not exist")
                }
                is SearchBarComponent -> {
                    // If the entity is unknown, this returns null, and every fieldId below also
                    // reports "Search field does not exist". An unknown entity with two field ids
                    // therefore yields three errors.
                    val entity = requireEntity(current.entityId, entities, "$currentPath.entityId", errors)
                    current.fieldIds.forEachIndexed { i, fieldId ->
                        val field = entity?.fields?.firstOrNull { it.id == fieldId }
                        when {
                            field == null -> error(errors, HydraSchemaErrorCode.UNKNOWN_FIELD, "$currentPath.fieldIds[$i]", "Search field does not exist")
                            // textTypes includes ENUM and STATUS, so those fields are searchable
                            // as well as TEXT and MULTILINE_TEXT.
                            field.type !in textTypes -> error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, "$currentPath.fieldIds[$i]", "Search supports textual fields only")
                        }
                    }
                }
                is FilterChipComponent -> {
                    validateText(current.label, "$currentPath.label", errors)
                    // The chip may refer only to a filter declared on its own screen, not to one
                    // from another screen.
                    if (screen.filters.none { it.id == current.filterId }) error(errors, HydraSchemaErrorCode.INVALID_FILTER, "$currentPath.filterId", "Filter does not exist in screen")
                }
                is InfoBoxComponent -> {
                    current.title?.let { validateText(it, "$currentPath.title", errors) }
                    validateText(current.message, "$currentPath.message", errors)
                }
                is DividerComponent -> Unit
            }
        }
        /**
         * The count covers the root and every popped node, including those skipped for depth.
         */
        return count
    }

    /**
     * (text == null) == (field == null) is true when both are absent or both are present, so
     * exactly one is required. Whichever parts are present are still validated. A null allowed set
     * means the bound field may be of any type.
     */
    private fun validateTextBinding(text: HydraText?, field: HydraFieldRef?, entities: Map<String, HydraEntity>, path: String, errors: MutableList<HydraSchemaError>) {
        if ((text == null) == (field == null)) error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, path, "Exactly one of text or field is required")
        text?.let { validateText(it, "$path.text", errors) }
        field?.let { requireField(it, entities, null, "$path.field", errors) }
    }

    /**
     * Data actions need an existing entity, and navigation needs an existing screen id. Filter and
     * sort actions also check their ids against the target screen's own lists.
     */
    private fun validateAction(action: HydraAction, entities: Map<String, HydraEntity>, screens: Map<String, HydraScreen>, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(action.id, "$path.id", errors)
        when (action) {
            is LocalSaveAction -> requireEntity(action.entityId, entities, "$path.entityId", errors)
            is LocalReadAction -> requireEntity(action.entityId, entities, "$path.entityId", errors)
            is LocalUpdateAction -> requireEntity(action.entityId, entities, "$path.entityId", errors)
            is LocalDeleteAction -> requireEntity(action.entityId, entities, "$path.entityId", errors)
            is ClearFormAction -> requireEntity(action.entityId, entities, "$path.entityId", errors)
            is NavigateAction -> if (action.screenId !in screens) error(errors, HydraSchemaErrorCode.UNKNOWN_SCREEN, "$path.screenId", "Navigation target must be an internal screen")
            is ShowDialogAction -> {
                validateText(action.title, "$path.title", errors)
                validateText(action.message, "$path.message", errors)
            }
            is FilterListAction -> {
                // The filter ids are checked only when the screen resolves, so an unknown screen
                // produces one error instead of one per filter id.
                val screen = screens[action.screenId]
                if (screen == null) error(errors, HydraSchemaErrorCode.UNKNOWN_SCREEN, "$path.screenId", "Filter action screen does not exist")
                else action.filterIds.forEachIndexed { i, id -> if (screen.filters.none { it.id == id }) error(errors, HydraSchemaErrorCode.INVALID_FILTER, "$path.filterIds[$i]", "Filter does not exist in target screen") }
            }
            is SortListAction -> {
                val screen = screens[action.screenId]
                if (screen == null) error(errors, HydraSchemaErrorCode.UNKNOWN_SCREEN, "$path.screenId", "Sort action screen does not exist")
                else action.sortIds.forEachIndexed { i, id -> if (screen.sorts.none { it.id == id }) error(errors, HydraSchemaErrorCode.INVALID_SORT, "$path.sortIds[$i]", "Sort does not exist in target screen") }
            }
        }
    }

    /**
     * Returns early when the field cannot be resolved, because the operator and value checks below
     * need the field's type. That failure has already been reported by requireField.
     */
    private fun validateFilter(filter: HydraFilter, entities: Map<String, HydraEntity>, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(filter.id, "$path.id", errors)
        val field = requireField(filter.field, entities, null, "$path.field", errors) ?: return
        // Unary operators take no value, and all others require one. For example, EQUALS with a
        // null value fails, and IS_EMPTY with a value fails.
        val unary = filter.operator in setOf(
            HydraFilterOperator.IS_EMPTY,
            HydraFilterOperator.IS_NOT_EMPTY,
        )
        if (unary && filter.value != null || !unary && filter.value == null)
            error(errors, HydraSchemaErrorCode.INVALID_FILTER, "$path.value", "Filter value presence does not match operator")
        // CONTAINS and STARTS_WITH need a field in textTypes, which includes ENUM and STATUS.
        if (filter.operator in setOf(HydraFilterOperator.CONTAINS, HydraFilterOperator.STARTS_WITH) && field.type !in textTypes)
            error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, "$path.operator", "Text operator requires a textual field")
        // Comparisons are allowed on numeric types plus DATE and DATETIME.
        if (filter.operator in comparisonOperators && field.type !in numericTypes + setOf(HydraFieldType.DATE, HydraFieldType.DATETIME))
            error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, "$path.operator", "Comparison operator requires numeric or temporal field")
        // Dates accept a TextValue in valueCompatible, so comparing a DATE field against a text
        // value passes this check.
        filter.value?.let { if (!valueCompatible(it, field.type)) error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, "$path.value", "Filter value does not match field type") }
    }

    /**
     * A sort only needs an existing id and field; any field type is accepted.
     */
    private fun validateSort(sort: HydraSort, entities: Map<String, HydraEntity>, path: String, errors: MutableList<HydraSchemaError>) {
        validateId(sort.id, "$path.id", errors)
        requireField(sort.field, entities, null, "$path.field", errors)
    }

    // Walks the expression tree with an explicit stack and returns the number of visited nodes.
    private fun validateCalculation(node: HydraCalculationNode, entities: Map<String, HydraEntity>, path: String, depth: Int, errors: MutableList<HydraSchemaError>): Int {
        // Uses the same LIFO walk as validateComponent. Operands are visited last-first, and nodes
        // past the depth limit are reported once and their subtrees skipped.
        val stack = ArrayDeque<CalculationFrame>()
        stack.addLast(CalculationFrame(node, path, depth))
        var count = 0
        while (stack.isNotEmpty()) {
            val currentFrame = stack.removeLast()
            count += 1
            val currentPath = currentFrame.path
            val currentDepth = currentFrame.depth
            val current = currentFrame.node
            if (currentDepth > HydraSchemaLimits.MAX_CALCULATION_DEPTH) {
                error(errors, HydraSchemaErrorCode.LIMIT_EXCEEDED, currentPath, "Calculation exceeds maximum depth")
                continue
            }
            when (current) {
                is CalculationField -> requireField(current.field, entities, numericTypes, "$currentPath.field", errors)
                is CalculationConstant -> if (current.value.isInfinite() || current.value.isNaN())
                    error(errors, HydraSchemaErrorCode.INVALID_CALCULATION, "$currentPath.value", "Numeric constant must be finite")
                is CalculationOperation -> {
                    // SUBTRACT and DIVIDE need exactly two operands, COUNT exactly one, and every
                    // other operator at least one. For example, DIVIDE with three operands or
                    // COUNT with none fails.
                    val valid = when (current.operation) {
                        HydraCalculationOperator.SUBTRACT, HydraCalculationOperator.DIVIDE -> current.operands.size == 2
                        HydraCalculationOperator.COUNT -> current.operands.size == 1
                        else -> current.operands.isNotEmpty()
                    }
                    if (!valid) error(errors, HydraSchemaErrorCode.INVALID_CALCULATION, "$currentPath.operands", "Operation has invalid operand count")
                    // Operands are pushed even when the operand count is wrong, so errors inside
                    // them are still reported.
                    current.operands.forEachIndexed { i, operand ->
                        stack.addLast(CalculationFrame(operand, "$currentPath.operands[$i]", currentDepth + 1))
                    }
                }
            }
        }
        return count
    }

    /**
     * Derives the capabilities the content needs and reports each one not declared. Declared but
     * unused capabilities are not flagged. For example, two screens with one filter and some
     * entities, but no declared capabilities, yields errors for DATA, MULTI_SCREEN and FILTERS.
     */
    private fun validateCapabilities(document: HydraDocument, errors: MutableList<HydraSchemaError>) {
        val required = buildSet {
            if (document.entities.isNotEmpty()) add(HydraCapability.DATA)
            if (document.relations.isNotEmpty()) add(HydraCapability.RELATIONS)
            // One screen needs no MULTI_SCREEN capability; two or more do.
            if (document.screens.size > 1) add(HydraCapability.MULTI_SCREEN)
            if (document.screens.any { it.filters.isNotEmpty() }) add(HydraCapability.FILTERS)
            if (document.screens.any { it.sorts.isNotEmpty() }) add(HydraCapability.SORTING)
            if (document.calculations.isNotEmpty()) add(HydraCapability.CALCULATIONS)
            // A stats card anywhere in a screen's tree requires DASHBOARD.
            if (document.screens.any { containsStats(it.root) }) add(HydraCapability.DASHBOARD)
        }
        required.minus(document.capabilities).forEach {
            error(errors, HydraSchemaErrorCode.CAPABILITY_MISSING, "$.capabilities", "Required capability $it is not declared")
        }
    }

    /**
     * Returns true at the first StatsCardComponent found. The walk stops after
     * MAX_COMPONENTS_PER_SCREEN visits, so a stats card beyond that many visited nodes is not
     * found, and the result is false. There is no depth limit here.
     */
    private fun containsStats(component: HydraComponent): Boolean {
        val stack = ArrayDeque<HydraComponent>()
        stack.addLast(component)
        var count = 0
        while (stack.isNotEmpty() && count < HydraSchemaLimits.MAX_COMPONENTS_PER_SCREEN) {
            count += 1
            when (val current = stack.removeLast()) {
                is StatsCardComponent -> return true
                is ColumnComponent -> stack.addAll(current.children)
                is RowComponent -> stack.addAll(current.children)
                is CardComponent -> stack.addAll(current.children)
                is ListItemComponent -> stack.addAll(current.children)
                is ListComponent -> stack.addLast(current.item)
                else -> Unit
            }
        }
        return false
    }

    /**
     * Returns the entity, or null after recording UNKNOWN_ENTITY, so callers can skip checks that
     * need the entity.
     */
    private fun requireEntity(id: String, entities: Map<String, HydraEntity>, path: String, errors: MutableList<HydraSchemaError>): HydraEntity? =
        entities[id].also { if (it == null) error(errors, HydraSchemaErrorCode.UNKNOWN_ENTITY, path, "Referenced entity does not exist") }

    /**
     * An unknown entity yields only the entity error and null, and an unknown field yields the
     * field error and null. A type outside allowed records TYPE_MISMATCH but still returns the
     * field, so callers such as validateFilter keep checking. A null allowed set means any type is
     * accepted.
     */
    private fun requireField(ref: HydraFieldRef, entities: Map<String, HydraEntity>, allowed: Set<HydraFieldType>?, path: String, errors: MutableList<HydraSchemaError>): HydraField? {
        val entity = requireEntity(ref.entityId, entities, "$path.entityId", errors) ?: return null
        val field = entity.fields.firstOrNull { it.id == ref.fieldId }
        if (field == null) {
            error(errors, HydraSchemaErrorCode.UNKNOWN_FIELD, "$path.fieldId", "Referenced field does not exist")
            return null
        }
        if (allowed != null && field.type !in allowed) {
            error(errors, HydraSchemaErrorCode.TYPE_MISMATCH, path, "Component or calculation is incompatible with field type")
        }
        return field
    }

    private fun validateText(text: HydraText, path: String, errors: MutableList<HydraSchemaError>) {
        // Literal text and a non-empty localization map are mutually exclusive, and one of them is
        // required; both absent or both present is INVALID_TEXT.
        if ((text.literal != null) == text.localizations.isNotEmpty()) error(errors, HydraSchemaErrorCode.INVALID_TEXT, path, "Use either literal text or localizations")
        text.literal?.let { validateTextValue(it, "$path.literal", errors) }
        text.localizations.forEach { (locale, value) ->
            if (!locale.matches(safeLocale)) error(errors, HydraSchemaErrorCode.INVALID_TEXT, "$path.localizations", "Locale key is invalid")
            validateTextValue(value, "$path.localizations.$locale", errors)
        }
        // The fallback must be one of the localization keys. A literal text with a fallbackLocale
        // set therefore fails, because its localization map is empty.
        text.fallbackLocale?.let { if (!text.localizations.containsKey(it)) error(errors, HydraSchemaErrorCode.INVALID_TEXT, "$path.fallbackLocale", "Fallback locale is not available") }
    }

    // Tab, line feed and carriage return are allowed; other C0 control characters are not.
    private fun validateTextValue(value: String, path: String, errors: MutableList<HydraSchemaError>) {
        // isBlank rejects both empty and whitespace-only strings. The length test counts UTF-16
        // chars. Codes 9, 10 and 13 pass because the ranges skip them.
        if (value.isBlank() || value.length > HydraSchemaLimits.MAX_TEXT_LENGTH || value.any { it.code in 0..8 || it.code in 11..12 || it.code in 14..31 }) {
            error(errors, HydraSchemaErrorCode.INVALID_TEXT, path, "Text is empty, too long, or contains control characters")
        }
    }

    /**
     * The entry count is limited first. Each bad entry then adds one LIMIT_EXCEEDED error at the
     * metadata path, which does not name the key. A key must match safeId and also fit
     * MAX_METADATA_KEY_LENGTH.
     */
    private fun validateMetadata(metadata: Map<String, String>, path: String, errors: MutableList<HydraSchemaError>) {
        limit(metadata.size, HydraSchemaLimits.MAX_METADATA_ENTRIES, path, errors)
        metadata.forEach { (key, value) ->
            if (!key.matches(safeId) || key.length > HydraSchemaLimits.MAX_METADATA_KEY_LENGTH || value.length > HydraSchemaLimits.MAX_METADATA_VALUE_LENGTH) error(errors, HydraSchemaErrorCode.LIMIT_EXCEEDED, path, "Metadata key or value exceeds safe constraints")
        }
    }

    /**
     * The error message includes the regex pattern, so users see the exact rule they broke.
     */
    private fun validateId(id: String, path: String, errors: MutableList<HydraSchemaError>) {
        if (!id.matches(safeId)) error(errors, HydraSchemaErrorCode.INVALID_ID, path, "ID must match ${safeId.pattern}")
    }

    /**
     * Reports one error per duplicated id, however often it repeats: ["a", "b", "a", "a"] yields a
     * single "Duplicate id: a". An empty list yields nothing.
     */
    private fun unique(ids: List<String>, path: String, errors: MutableList<HydraSchemaError>) =
        ids.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach { error(errors, HydraSchemaErrorCode.DUPLICATE_ID, path, "Duplicate id: $it") }

    /**
     * Strictly greater than: a size equal to the maximum is accepted.
     */
    private fun limit(actual: Int, maximum: Int, path: String, errors: MutableList<HydraSchemaError>) {
        if (actual > maximum) error(errors, HydraSchemaErrorCode.LIMIT_EXCEEDED, path, "Collection size $actual exceeds limit $maximum")
    }

    /**
     * This when is an expression without else, so it must cover every HydraValue variant.
     * TextValue fits textual, date and enum-like types; IntegerValue fits INTEGER only;
     * DecimalValue fits DECIMAL, CURRENCY and PERCENT; BooleanValue fits BOOLEAN only.
     */
    private fun valueCompatible(value: HydraValue, type: HydraFieldType): Boolean = when (value) {
        is TextValue -> type in textTypes + setOf(HydraFieldType.DATE, HydraFieldType.DATETIME, HydraFieldType.ENUM, HydraFieldType.STATUS)
        is IntegerValue -> type == HydraFieldType.INTEGER
        is DecimalValue -> type in setOf(HydraFieldType.DECIMAL, HydraFieldType.CURRENCY, HydraFieldType.PERCENT)
        is BooleanValue -> type == HydraFieldType.BOOLEAN
    }

    /**
     * This is the only place errors are appended. Inside the class, this private error() is the
     * one that calls resolve to.
     */
    private fun error(errors: MutableList<HydraSchemaError>, code: HydraSchemaErrorCode, path: String, message: String) {
        errors += HydraSchemaError(code, path, message)
    }

    /**
     * Type and operator groups shared by the component, filter, calculation and value checks.
     */
    private companion object {
        val textTypes = setOf(HydraFieldType.TEXT, HydraFieldType.MULTILINE_TEXT, HydraFieldType.ENUM, HydraFieldType.STATUS)
        val numericTypes = setOf(HydraFieldType.INTEGER, HydraFieldType.DECIMAL, HydraFieldType.CURRENCY, HydraFieldType.PERCENT)
        val comparisonOperators = setOf(HydraFilterOperator.GREATER_THAN, HydraFilterOperator.GREATER_OR_EQUAL, HydraFilterOperator.LESS_THAN, HydraFilterOperator.LESS_OR_EQUAL)
    }
}
