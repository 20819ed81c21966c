/*
 * Semantics block that turns on testTagsAsResourceId, so test tags in the marked subtree are
 * exposed as resource IDs to UI test tools.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTagsAsResourceId

@OptIn(ExperimentalComposeUiApi::class)
internal object ToolLibraryTestTagSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.testTagsAsResourceId = true
    }
}
