/*
 * Adds the natural-language creation card to a lazy list. Whether it is locked comes from
 * HydraFreeTierPolicy for the given entitlement and channel. A locked card asks for Pro when
 * clicked, and an unlocked one switches the mode.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationMode
import com.jalrofen.hydrapocket.core.monetization.HydraFreeTierPolicy
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import com.jalrofen.hydrapocket.core.monetization.VerifiedCurrentEntitlement

@Composable
internal fun LazyItemScope.WordsModeItem(
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    onRequestPro: () -> Unit,
    modeState: MutableState<HydraCreationMode?>,
) {
    // This is recomputed on every composition, so a new entitlement or channel changes the lock on
    // the next recompose.
    val locked =
        HydraFreeTierPolicy.isLocked(
            HydraFreeTierPolicy.creationModeDecision(
                entitlement,
                channel,
                HydraCreationMode.NATURAL_LANGUAGE,
            ),
        )
    CreationModeCard(
        title = R.string.creation_mode_words,
        description = R.string.creation_mode_words_description,
        testTag = "creation_mode_words",
        locked = locked,
        onClick = remember(locked, onRequestPro) {
            {
                // The lambda is rebuilt only when locked or onRequestPro changes. modeState is not
                // a key, so the first one captured stays in use. A locked click never writes the
                // mode.
                if (locked) onRequestPro() else modeState.value = HydraCreationMode.NATURAL_LANGUAGE
            }
        },
    )
}
