/*
 * Checks a screen from a validated document against render-time limits before it is shown, and
 * produces either a prepared screen or one error. prepare runs the cheap checks on the render
 * context first, then calls inspectComponentTree, which walks the component tree with an explicit
 * stack and tracks depth and count. For each component it records the kind from kindOf and calls
 * validateRenderData, which checks that the value bound to that component's field has the right
 * type and is a finite number. The engine has no fields, so each call depends only on its
 * arguments.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver
import com.jalrofen.hydrapocket.core.renderer.model.HydraComponentKind
import com.jalrofen.hydrapocket.core.renderer.model.HydraPreparedScreen
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderContext
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderError
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderErrorCode
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderResult
import com.jalrofen.hydrapocket.core.renderer.model.HydraRenderValue
import com.jalrofen.hydrapocket.core.schema.model.BadgeComponent
import com.jalrofen.hydrapocket.core.schema.model.ButtonComponent
import com.jalrofen.hydrapocket.core.schema.model.CardComponent
import com.jalrofen.hydrapocket.core.schema.model.ColumnComponent
import com.jalrofen.hydrapocket.core.schema.model.DateFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.DividerComponent
import com.jalrofen.hydrapocket.core.schema.model.DropdownComponent
import com.jalrofen.hydrapocket.core.schema.model.EmptyStateComponent
import com.jalrofen.hydrapocket.core.schema.model.FilterChipComponent
import com.jalrofen.hydrapocket.core.schema.limits.HydraSchemaLimits
import com.jalrofen.hydrapocket.core.schema.model.HydraComponent
import com.jalrofen.hydrapocket.core.schema.model.InfoBoxComponent
import com.jalrofen.hydrapocket.core.schema.model.ListComponent
import com.jalrofen.hydrapocket.core.schema.model.ListItemComponent
import com.jalrofen.hydrapocket.core.schema.model.NumberFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.ProgressBarComponent
import com.jalrofen.hydrapocket.core.schema.model.RowComponent
import com.jalrofen.hydrapocket.core.schema.model.SearchBarComponent
import com.jalrofen.hydrapocket.core.schema.model.StatsCardComponent
import com.jalrofen.hydrapocket.core.schema.model.SubtitleComponent
import com.jalrofen.hydrapocket.core.schema.model.TextComponent
import com.jalrofen.hydrapocket.core.schema.model.TextFieldComponent
import com.jalrofen.hydrapocket.core.schema.model.TitleComponent
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument
import java.util.ArrayDeque

/**
 * Pure safety layer for validated schema output.
 *
 * Adds render-time bounds for depth, component count, in-memory list size,
 * and numeric output, and rejects render data of the wrong type.
 */
internal class HydraRendererEngine {
    /**
     * Checks stop at the first failure, in this order: missing screen, any entity's record list
     * over the list cap, non-finite calculation values, then the tree scan. A screen that passes
     * all of them becomes Ready.
     */
    fun prepare(
        document: ValidatedHydraDocument,
        screenId: String,
        context: HydraRenderContext = HydraRenderContext(),
    ): HydraRenderResult {
        val screen = document.screen(screenId) ?: return failure(
            HydraRenderErrorCode.UNKNOWN_SCREEN_INTERNAL,
            "Unknown internal screen",
        )
        // One entity with 101 records fails the whole screen, even if this screen never shows that
        // entity. An empty map passes.
        if (context.recordsByEntity.values.any { records ->
                records.size > HydraRendererPolicy.MAX_IN_MEMORY_LIST_ITEMS
            }
        ) {
            return failure(
                HydraRenderErrorCode.RENDER_LIMIT_EXCEEDED,
                "Render data exceeds the safe list limit",
            )
        }
        // isFinite is false for NaN and both infinities, so one NaN among many valid statistics
        // blocks the screen.
        val malformedMetric = context.resolvedCalculationValues.values.any { value ->
            !value.isFinite()
        }
        if (malformedMetric) {
            return failure(
                HydraRenderErrorCode.UNSUPPORTED_RENDER_STATE,
                "Resolved statistics contain an unsafe value",
            )
        }

        // The title is resolved with the context's locale only after the tree passes. Kinds and
        // count are taken straight from the scan.
        return when (val inspection = inspectComponentTree(screen.root, context)) {
            is ComponentInspection.Failure -> HydraRenderResult.Failure(inspection.error)
            is ComponentInspection.Success -> HydraRenderResult.Ready(
                HydraPreparedScreen(
                    screenId = screen.id,
                    title = HydraTextResolver.resolve(
                        text = screen.title,
                        localeTag = context.localeTag,
                    ),
                    componentKinds = inspection.kinds,
                    componentCount = inspection.count,
                    schemaScreen = screen,
                ),
            )
        }
    }

    /**
     * Depth-first walk that uses a stack instead of recursion, so a very deep tree is stopped by
     * the depth check rather than by the call stack. The root is depth 1 and each child is one
     * level deeper.
     */
    internal fun inspectComponentTree(
        root: HydraComponent,
        context: HydraRenderContext = HydraRenderContext(),
    ): ComponentInspection {
        // ArrayDeque is used as a LIFO through addLast and removeLast, so children pushed in order
        // are visited last to first.
        val stack = ArrayDeque<ComponentFrame>().apply {
            addLast(ComponentFrame(root, depth = 1))
        }
        // A linked set drops repeated kinds and keeps them in first-seen order.
        val kinds = linkedSetOf<HydraComponentKind>()
        var count = 0

        while (stack.isNotEmpty()) {
            val frame = stack.removeLast()
            // The count goes up before the limit checks, so the frame that breaks a limit is
            // already counted.
            count += 1
            // Depth 20 passes and depth 21 fails. Children are pushed before they are checked, so
            // a child that is too deep is rejected only when it is popped.
            if (frame.depth > HydraRendererPolicy.MAX_RENDER_DEPTH) {
                return ComponentInspection.Failure(
                    HydraRenderError(
                        HydraRenderErrorCode.RENDER_LIMIT_EXCEEDED,
                        "Render tree exceeds the safe depth",
                    ),
                )
            }
            // Upper bound on the number of components in one screen tree.
            if (count > HydraSchemaLimits.MAX_COMPONENTS_PER_SCREEN) {
                return ComponentInspection.Failure(
                    HydraRenderError(
                        HydraRenderErrorCode.RENDER_LIMIT_EXCEEDED,
                        "Render tree exceeds the component limit",
                    ),
                )
            }

            val component = frame.component
            // The kind is recorded before the data check, but if that check fails the scan returns
            // early and the collected kinds are discarded.
            kinds += kindOf(component)
            // Data errors are found in pop order, so the first bad field visited is the one
            // reported, not necessarily the first in document order.
            validateRenderData(component, context)?.let { error ->
                return ComponentInspection.Failure(error)
            }

            // Only the container kinds push children. Every other kind is listed explicitly as a
            // leaf rather than caught by an else branch.
            when (component) {
                is ColumnComponent -> component.children.forEach { child ->
                    stack.addLast(ComponentFrame(child, frame.depth + 1))
                }

                is RowComponent -> component.children.forEach { child ->
                    stack.addLast(ComponentFrame(child, frame.depth + 1))
                }

                is CardComponent -> component.children.forEach { child ->
                    stack.addLast(ComponentFrame(child, frame.depth + 1))
                }

                is ListItemComponent -> component.children.forEach { child ->
                    stack.addLast(ComponentFrame(child, frame.depth + 1))
                }

                is ListComponent -> stack.addLast(ComponentFrame(component.item, frame.depth + 1))

                // Fields, actions, badges, and other primitives are leaves.
                is TextComponent,
                is TitleComponent,
                is SubtitleComponent,
                is TextFieldComponent,
                is NumberFieldComponent,
                is DateFieldComponent,
                is DropdownComponent,
                is ButtonComponent,
                is EmptyStateComponent,
                is DividerComponent,
                is BadgeComponent,
                is StatsCardComponent,
                is SearchBarComponent,
                is FilterChipComponent,
                is ProgressBarComponent,
                is InfoBoxComponent,
                -> Unit
            }
        }

        return ComponentInspection.Success(kinds = kinds, count = count)
    }

    /**
     * There is no else branch, so the compiler rejects any new HydraComponent subtype until it is
     * mapped here.
     */
    fun kindOf(component: HydraComponent): HydraComponentKind = when (component) {
        is ColumnComponent -> HydraComponentKind.COLUMN
        is RowComponent -> HydraComponentKind.ROW
        is CardComponent -> HydraComponentKind.CARD
        is TextComponent -> HydraComponentKind.TEXT
        is TitleComponent -> HydraComponentKind.TITLE
        is SubtitleComponent -> HydraComponentKind.SUBTITLE
        is TextFieldComponent -> HydraComponentKind.TEXT_FIELD
        is NumberFieldComponent -> HydraComponentKind.NUMBER_FIELD
        is DateFieldComponent -> HydraComponentKind.DATE_FIELD
        is DropdownComponent -> HydraComponentKind.DROPDOWN
        is ButtonComponent -> HydraComponentKind.BUTTON
        is ListComponent -> HydraComponentKind.LIST
        is ListItemComponent -> HydraComponentKind.LIST_ITEM
        is EmptyStateComponent -> HydraComponentKind.EMPTY_STATE
        is DividerComponent -> HydraComponentKind.DIVIDER
        is BadgeComponent -> HydraComponentKind.BADGE
        is StatsCardComponent -> HydraComponentKind.STATS_CARD
        is SearchBarComponent -> HydraComponentKind.SEARCH_BAR
        is FilterChipComponent -> HydraComponentKind.FILTER_CHIP
        is ProgressBarComponent -> HydraComponentKind.PROGRESS_BAR
        is InfoBoxComponent -> HydraComponentKind.INFO_BOX
    }

    /**
     * Only text, number, date, dropdown and progress components are checked. A component with no
     * field, or a field with no value in the context, returns null and passes.
     */
    private fun validateRenderData(
        component: HydraComponent,
        context: HydraRenderContext,
    ): HydraRenderError? {
        val field = when (component) {
            is TextFieldComponent -> component.field
            is NumberFieldComponent -> component.field
            is DateFieldComponent -> component.field
            is DropdownComponent -> component.field
            is ProgressBarComponent -> component.field
            else -> null
        } ?: return null
        // Missing data is allowed. Only data that is present and has the wrong shape fails.
        val value = context.value(field) ?: return null

        // Text, date and dropdown fields need a Text value. Number fields and progress bars accept
        // either Number or Integer. For example, a Text value bound to a progress bar gives
        // TYPE_MISMATCH_INTERNAL.
        val typeFailure = when {
            component is TextFieldComponent ||
                component is DateFieldComponent ||
                component is DropdownComponent ->
                value !is HydraRenderValue.Text

            component is NumberFieldComponent ||
                component is ProgressBarComponent ->
                value !is HydraRenderValue.Number && value !is HydraRenderValue.Integer

            else -> false
        }
        if (typeFailure) {
            return HydraRenderError(
                HydraRenderErrorCode.TYPE_MISMATCH_INTERNAL,
                "Render data does not match the validated field",
            )
        }

        // Only Number is checked for finiteness, because Integer values skip this step. A Number
        // holding NaN passes the type check above but fails here as UNSUPPORTED_RENDER_STATE.
        val number = (value as? HydraRenderValue.Number)?.value
        if (number != null && !number.isFinite()) {
            return HydraRenderError(
                HydraRenderErrorCode.UNSUPPORTED_RENDER_STATE,
                "Render data contains an unsafe number",
            )
        }
        return null
    }

    /**
     * Wraps a code and message so that prepare's early returns match the failure type that the
     * tree scan produces.
     */
    private fun failure(code: HydraRenderErrorCode, message: String): HydraRenderResult.Failure =
        HydraRenderResult.Failure(HydraRenderError(code, message))

    /**
     * Carries each component's depth alongside it, because the loop has no call stack to hold
     * depth for it.
     */
    private data class ComponentFrame(
        val component: HydraComponent,
        val depth: Int,
    )
}
