/*
 * Bundles the store and id generator that an action runs against; currentScreenId is null unless a
 * screen is given.
 */
package com.jalrofen.hydrapocket.core.actions.model

import com.jalrofen.hydrapocket.core.actions.store.HydraLocalStorePort
import com.jalrofen.hydrapocket.core.actions.store.HydraRecordIdGenerator

data class HydraActionContext(
    val store: HydraLocalStorePort,
    val idGenerator: HydraRecordIdGenerator,
    val currentScreenId: String? = null,
)
