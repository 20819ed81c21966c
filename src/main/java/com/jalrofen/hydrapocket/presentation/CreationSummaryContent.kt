/*
 * Lays out a padded, full-width column with a 6.dp gap between a title text and a fields text for
 * one module summary. It keeps no state of its own and reads only its two parameters, so it
 * recomposes whenever module or localeTag changes.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalrofen.hydrapocket.core.creation.model.HydraModuleSummary
import com.jalrofen.hydrapocket.core.renderer.formatting.HydraTextResolver

/**
 * Composable that shows a module's name as a title above its fields, with every string
 * resolved through HydraTextResolver for localeTag.
 */
@Composable
internal fun CreationSummaryContent(
    module: HydraModuleSummary,
    localeTag: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = HydraTextResolver.resolve(module.name, localeTag),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each field is resolved on its own and then joined with a middle dot, so fields resolving
        // to "Name" and "Price" show as "Name · Price". An empty field list gives an empty string,
        // but this Text still takes a row below the title.
        Text(
            text = module.fields.joinToString(" · ") { field -> HydraTextResolver.resolve(field, localeTag) },
            color = HydraVisualTokens.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
