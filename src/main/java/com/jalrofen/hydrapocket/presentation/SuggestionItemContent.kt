/*
 * Renders one blueprint suggestion row of a lazy list. It looks up the suggestion's blueprint and
 * decides from the entitlement and store channel whether the free tier locks it. It then shows a
 * card whose click action gets that lock flag, the Pro request callback, and the draft and
 * feedback states.
 */
package com.jalrofen.hydrapocket.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalrofen.hydrapocket.core.creation.blueprint.HydraBlueprintRegistry
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationDraft
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationErrorCode
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationSuggestion
import com.jalrofen.hydrapocket.core.monetization.HydraFreeTierPolicy
import com.jalrofen.hydrapocket.core.monetization.StoreChannel
import com.jalrofen.hydrapocket.core.monetization.VerifiedCurrentEntitlement

@Composable
fun LazyItemScope.SuggestionItemContent(
    items: List<Any>,
    entitlement: VerifiedCurrentEntitlement,
    channel: StoreChannel,
    localeTag: String,
    onRequestPro: () -> Unit,
    engine: HydraCreationEngine,
    draftState: androidx.compose.runtime.MutableState<HydraCreationDraft?>,
    feedbackState: androidx.compose.runtime.MutableState<HydraCreationErrorCode?>,
    index: Int,
) {
    // Assumes the item at index is a suggestion; any other type throws ClassCastException.
    val suggestion = items[index] as HydraCreationSuggestion
    // An id unknown to the registry renders nothing for this row.
    val blueprint = HydraBlueprintRegistry.blueprint(suggestion.blueprintId) ?: return
    // The same flag goes to both the card and its click action, so both act on one decision.
    val locked = HydraFreeTierPolicy.isLocked(
        HydraFreeTierPolicy.blueprintDecision(entitlement, channel, blueprint.id),
    )
    BlueprintCard(
        blueprint = blueprint,
        localeTag = localeTag,
        locked = locked,
        onClick = BlueprintDraftAction(locked, onRequestPro, blueprint, localeTag, engine, draftState, feedbackState),
    )
}
