/*
 * Holds a label lambda that shows one localized string resource as text.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalrofen.hydrapocket.R

/**
 * The RowScope receiver lets this be passed directly as a Material button's content lambda.
 */
internal val hydraPocketCoverButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.creation_create_tool))
    }
