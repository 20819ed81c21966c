/*
 * Describes, as a sealed set, the input each record action takes, so a when over these cases must
 * cover all of them; None fits actions that need no input.
 */
package com.jalrofen.hydrapocket.core.actions.model

sealed interface HydraActionArguments {
    data object None : HydraActionArguments

    data class Save(
        val values: Map<String, HydraRecordValue>,
    ) : HydraActionArguments

    data class Read(
        val recordId: String,
    ) : HydraActionArguments

    data class Update(
        val recordId: String,
        val values: Map<String, HydraRecordValue>,
    ) : HydraActionArguments

    data class Delete(
        val recordId: String,
    ) : HydraActionArguments
}
