/*
 * Semantics block that can be passed as a function value. It sets testTagsAsResourceId, so test
 * tags inside that subtree are exposed as resource ids to UI automation tools.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTagsAsResourceId

@OptIn(ExperimentalComposeUiApi::class)
internal object TestTagSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.testTagsAsResourceId = true
    }
}
