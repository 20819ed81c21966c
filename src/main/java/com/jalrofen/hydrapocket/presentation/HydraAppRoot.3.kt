package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.library.HydraToolSort
import com.jalrofen.hydrapocket.core.library.HydraToolSummary

/**
 * Tool list, query and sort come from the caller. Only the dialog selection and the rename text
 * are held here, and they reset when this screen leaves composition.
 */
@Composable
private fun HydraToolLibraryScreen(
    tools: List<HydraToolSummary>,
    query: String,
    sort: HydraToolSort,
    feedback: Boolean,
    onQuery: (String) -> Unit,
    onSort: (HydraToolSort) -> Unit,
    onCreate: () -> Unit,
    onPro: (() -> Unit)?,
    onOpen: (HydraToolSummary) -> Unit,
    onRename: (HydraToolSummary, String) -> Unit,
    onDuplicate: (HydraToolSummary, String) -> Unit,
    onDelete: (HydraToolSummary) -> Unit,
) {
    // A non-null value opens the rename dialog for that tool. Each ToolItem gets this state along
    // with renameText and delete, so any row can open a dialog.
    val rename = remember { mutableStateOf<HydraToolSummary?>(null) }
    val renameText = remember { mutableStateOf("") }
    val delete = remember { mutableStateOf<HydraToolSummary?>(null) }
    // Read once here and handed to every row for duplicate naming, so items don't each look the
    // string up.
    val copyLabel = stringResource(R.string.library_copy_prefix)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { libraryScreenSemantics() }
            .testTag("hydra_tool_library")
    ) {
        // The Box draws children in order: image first, then the 72%-alpha layer over it, then the
        // content on top. Reordering them would hide the content.
        Image(
            painterResource(R.drawable.hydra_background_official),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF020814).copy(alpha = 0.72f))
        )
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 18.dp)
        ) {
            HydraAdaptiveHeader(
                { Text(stringResource(R.string.library_title), color = Color.White) },
                {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The upgrade button shows only when a handler is supplied.
                        if (onPro != null) {
                            TextButton(onPro, Modifier.testTag("library_pro")) {
                                Text(stringResource(R.string.library_upgrade))
                            }
                        }

                        HydraPremiumButton(
                            onCreate,
                            Modifier.testTag("library_create"),
                        ) { Text(stringResource(R.string.library_create)) }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .testTag("library_header")
            )

            OutlinedTextField(
                query,
                onQuery,
                Modifier
                    .fillMaxWidth()
                    .testTag("library_search"),
                label = { Text(stringResource(R.string.library_search)) },
                singleLine = true
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = sort == HydraToolSort.RECENT,
                    onClick = { onSort(HydraToolSort.RECENT) },
                    label = { Text(stringResource(R.string.library_sort_recent)) },
                    modifier = Modifier.testTag("library_sort_recent")
                )
                FilterChip(
                    selected = sort == HydraToolSort.NAME,
                    onClick = { onSort(HydraToolSort.NAME) },
                    label = { Text(stringResource(R.string.library_sort_name)) },
                    modifier = Modifier.testTag("library_sort_name")
                )
            }

            // The error line sits above the list, and the list or empty panel is still shown below
            // it.
            if (feedback) Text(
                stringResource(R.string.library_error),
                Modifier.testTag("library_error"),
                color = MaterialTheme.colorScheme.error
            )

            // An empty list shows a panel with its own create button in place of the LazyColumn.
            if (tools.isEmpty()) HydraGlassPanel(Modifier
                .fillMaxWidth()
                .testTag("library_empty")
            ) {
                Text(
                    stringResource(R.string.library_empty_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    stringResource(R.string.library_empty_message),
                    color = Color(0xFFD5E9F5)
                )

                HydraPremiumButton(
                    onCreate,
                    Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.library_empty_create)) }
            } else LazyColumn(
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys let rows keep their state when the sort order changes. LazyColumn throws on
                // duplicate keys, so toolKey must be unique across tools.
                items(tools.size, key = { toolKey(tools[it]) }, itemContent = {
                    ToolItem(tools[it], onOpen, onDuplicate, copyLabel, rename, renameText, delete)
                })
            }
        }
        // Back, an outside tap or Cancel only clear the selection. Only Save calls onRename, with
        // the text trimmed, before the dialog closes.
        rename.value?.let { selected ->
            AlertDialog(
                { rename.value = null },
                modifier = Modifier
                    .semantics { libraryRenameSemantics() }
                    .testTag("library_rename_dialog"),
                dismissButton = { TextButton({ rename.value = null }, Modifier.testTag("library_rename_cancel")) { Text(stringResource(R.string.library_cancel)) } },
                confirmButton = { TextButton({ onRename(selected, renameText.value.trim()); rename.value = null }, Modifier.testTag("library_rename_confirm")) { Text(stringResource(R.string.library_save)) } },
                title = { Text(stringResource(R.string.library_rename_title)) },
                text = { OutlinedTextField(renameText.value, { renameText.value = it }, Modifier.testTag("library_rename_input"), label = { Text(stringResource(R.string.library_rename_label)) }) }
            )
        }
        // Delete runs only through the confirm button, and the selection is cleared after onDelete
        // returns. Any other dismissal leaves the tool untouched.
        delete.value?.let { selected ->
            AlertDialog(
                { delete.value = null },
                modifier = Modifier
                    .semantics { libraryDeleteSemantics() }
                    .testTag("library_delete_dialog"),
                dismissButton = { TextButton({ delete.value = null }, Modifier.testTag("library_delete_cancel")) { Text(stringResource(R.string.library_cancel)) } },
                confirmButton = { TextButton({ onDelete(selected); delete.value = null }, Modifier.testTag("library_delete_confirm")) { Text(stringResource(R.string.library_delete)) } },
                title = { Text(stringResource(R.string.library_delete_title)) },
                text = { Text(stringResource(R.string.library_delete_message)) }
            )
        }
    }
}
