/*
 * Summarises a screen by its id, title, the component kinds it uses and its component count, and
 * keeps the source schema screen internal.
 */
package com.jalrofen.hydrapocket.core.renderer.model

import com.jalrofen.hydrapocket.core.schema.model.HydraScreen

public data class HydraPreparedScreen internal constructor(
    val screenId: String,
    val title: String,
    val componentKinds: Set<HydraComponentKind>,
    val componentCount: Int,
    internal val schemaScreen: HydraScreen,
)
