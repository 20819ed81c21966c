/*
 * Pairs a HydraText title and message; as a data class, equality compares both fields.
 */
package com.jalrofen.hydrapocket.core.runtime

import com.jalrofen.hydrapocket.core.schema.model.HydraText

data class HydraRuntimeDialog(
    val title: HydraText,
    val message: HydraText,
)
