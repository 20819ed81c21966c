/*
 * Describes one proposed field. By default it is optional, editable and has no options.
 */
package com.jalrofen.hydrapocket.core.creation.model

import com.jalrofen.hydrapocket.core.schema.model.HydraFieldType
import com.jalrofen.hydrapocket.core.schema.model.HydraText
import kotlin.Pair

data class HydraFieldProposal(
    val id: String,
    val label: HydraText,
    val type: HydraFieldType,
    val required: Boolean = false,
    val readOnly: Boolean = false,
    val options: List<Pair<String, HydraText>> = emptyList(),
)
