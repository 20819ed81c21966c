/*
 * Renders one library row for the tool at a given index. The row shows the title, a description
 * when it is not blank, a last-modified label, an open button and a row of rename, duplicate and
 * delete buttons. Each button gets a small action object built from that row's tool and from the
 * callbacks or MutableState holders given at construction. Every row writes into the same rename,
 * renameValue and deleting holders, so they record which tool a row acted on. Test tags join a
 * fixed prefix with toolId, so tags stay distinct only while toolIds are distinct.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

/**
 * Holds the list and the shared state once, so one instance can be invoked for each index. The
 * index passed in must refer to this same list.
 */
class ToolItemContent(
    private val items: List<HydraToolSummary>,
    private val onOpen: (HydraToolSummary) -> Unit,
    private val onDuplicate: (HydraToolSummary, String) -> Unit,
    private val copyPrefix: String,
    private val rename: MutableState<HydraToolSummary?>,
    private val renameValue: MutableState<String>,
    private val deleting: MutableState<HydraToolSummary?>,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or List.get throws.
        val tool = items[index]
        HydraGlassPanel(
            modifier = Modifier.fillMaxWidth().testTag("library_tool_${tool.toolId}"),
        ) {
            Text(tool.title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            // Null, empty or whitespace-only descriptions add no Text at all; for example, a
            // description of "  " is skipped.
            tool.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = HydraVisualTokens.textSecondary)
            }
            // The label comes only from a string resource and uses no field of the tool.
            Text(
                stringResource(R.string.library_last_modified),
                color = HydraVisualTokens.cyanStrong,
                style = MaterialTheme.typography.bodySmall,
            )
            // The label is a file-level lambda, so the same instance is passed on every
            // recomposition.
            HydraPremiumButton(
                content = openButtonLabel,
                onClick = OpenToolAction(onOpen, tool),
                modifier = Modifier.fillMaxWidth().testTag("library_open_${tool.toolId}"),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // With weight(1f) on each button, the three buttons share the row width equally
                // after the two 4dp gaps. heightIn keeps each button at least 48dp tall even when
                // its text is short.
                TextButton(
                    StartRenameAction(tool, rename, renameValue),
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("library_rename_${tool.toolId}"),
                ) { renameButtonLabel() }
                // copyPrefix goes to the duplicate action together with the tool and onDuplicate.
                TextButton(
                    DuplicateToolAction(onDuplicate, tool, copyPrefix),
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("library_duplicate_${tool.toolId}"),
                ) { duplicateButtonLabel() }
                // Delete only hands the tool and the deleting holder to its action; no callback is
                // passed from this row.
                TextButton(
                    DeleteToolAction(tool, deleting),
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("library_delete_${tool.toolId}"),
                ) { deleteButtonLabel() }
            }
        }
    }
}

// Button labels of a library row, resolved during composition so they follow the current locale.
private val openButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.library_open)) }

/**
 * The RowScope receiver matches the type of TextButton's content slot, so these lambdas can be
 * passed directly.
 */
private val renameButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.library_rename)) }

private val duplicateButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.library_duplicate)) }

private val deleteButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.library_delete)) }
