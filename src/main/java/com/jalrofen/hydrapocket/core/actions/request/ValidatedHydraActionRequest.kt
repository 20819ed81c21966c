/*
 * Builds an executable action request from a UI event and its arguments, returning a Ready wrapper
 * or a Failure. from looks the action up in the validated document, checks that the argument
 * variant fits the action's type, then applies per-variant record-id and field-count checks. The
 * private constructor means a ValidatedHydraActionRequest exists only after those checks pass, and
 * its document, action and arguments stay internal to the module. rejectReserved produces a
 * failure for reserved action kinds without consulting any document.
 */
package com.jalrofen.hydrapocket.core.actions.request

import com.jalrofen.hydrapocket.core.actions.model.HydraActionArguments
import com.jalrofen.hydrapocket.core.actions.policy.HydraActionLimits
import com.jalrofen.hydrapocket.core.actions.policy.HydraRecordIdPolicy
import com.jalrofen.hydrapocket.core.actions.policy.HydraReservedAction
import com.jalrofen.hydrapocket.core.actions.result.HydraActionError
import com.jalrofen.hydrapocket.core.actions.result.HydraActionErrorCode
import com.jalrofen.hydrapocket.core.renderer.model.HydraUiEvent
import com.jalrofen.hydrapocket.core.schema.model.ClearFormAction
import com.jalrofen.hydrapocket.core.schema.model.FilterListAction
import com.jalrofen.hydrapocket.core.schema.model.HydraAction
import com.jalrofen.hydrapocket.core.schema.model.LocalDeleteAction
import com.jalrofen.hydrapocket.core.schema.model.LocalReadAction
import com.jalrofen.hydrapocket.core.schema.model.LocalSaveAction
import com.jalrofen.hydrapocket.core.schema.model.LocalUpdateAction
import com.jalrofen.hydrapocket.core.schema.model.NavigateAction
import com.jalrofen.hydrapocket.core.schema.model.ShowDialogAction
import com.jalrofen.hydrapocket.core.schema.model.SortListAction
import com.jalrofen.hydrapocket.core.schema.validation.ValidatedHydraDocument

class ValidatedHydraActionRequest private constructor(
    internal val document: ValidatedHydraDocument,
    internal val action: HydraAction,
    internal val arguments: HydraActionArguments,
) {
    /**
     * Both ids are read through on each access, so they always reflect the wrapped document and
     * action.
     */
    val documentId: String get() = document.id
    val actionId: String get() = action.id

    companion object {
        fun from(
            document: ValidatedHydraDocument,
            event: HydraUiEvent.ActionRequested,
            arguments: HydraActionArguments,
        ): HydraActionRequestBuildResult {
            // A null lookup fails with UNKNOWN_ACTION at path "actionId" before the arguments are
            // inspected.
            val action = document.action(event.actionId)
                ?: return failure(HydraActionErrorCode.UNKNOWN_ACTION, "actionId", "Action does not exist")
            // Variant matching comes first, so Read arguments sent to a LocalSaveAction fail as
            // INVALID_REQUEST and never reach the id checks.
            if (!argumentsMatch(action, arguments)) {
                return failure(HydraActionErrorCode.INVALID_REQUEST, "arguments", "Arguments do not match action")
            }
            // Each branch returns on its first failure: an Update with an unsafe id and 200 values
            // reports the recordId error, not the limit.
            when (arguments) {
                is HydraActionArguments.Save -> if (arguments.values.size > HydraActionLimits.MAX_FIELDS_PER_MUTATION) return limitFailure()
                is HydraActionArguments.Update -> {
                    if (!HydraRecordIdPolicy.isSafe(arguments.recordId)) return invalidRecordId()
                    // With the limit at 128, 129 values yield LIMIT_EXCEEDED at path "values",
                    // while exactly 128 pass.
                    if (arguments.values.size > HydraActionLimits.MAX_FIELDS_PER_MUTATION) return limitFailure()
                }
                is HydraActionArguments.Read -> if (!HydraRecordIdPolicy.isSafe(arguments.recordId)) return invalidRecordId()
                is HydraActionArguments.Delete -> if (!HydraRecordIdPolicy.isSafe(arguments.recordId)) return invalidRecordId()
                // None carries nothing to check; argumentsMatch only lets it through for the five
                // non-storage actions.
                HydraActionArguments.None -> Unit
            }
            return HydraActionRequestBuildResult.Ready(ValidatedHydraActionRequest(document, action, arguments))
        }

        /**
         * Always fails at path "action" with the constant's name in the message, for example
         * "Reserved action EXPORT_LOCAL is not executable in v1".
         */
        fun rejectReserved(action: HydraReservedAction): HydraActionRequestBuildResult = HydraActionRequestBuildResult.Failure(
            HydraActionError(HydraActionErrorCode.ACTION_NOT_EXECUTABLE_V1, "action", "Reserved action ${action.name} is not executable in v1"),
        )

        /**
         * Each storage action needs its own argument variant, while navigate, dialog, clear,
         * filter and sort actions accept only the None object.
         */
        private fun argumentsMatch(action: HydraAction, arguments: HydraActionArguments): Boolean = when (action) {
            is LocalSaveAction -> arguments is HydraActionArguments.Save
            is LocalReadAction -> arguments is HydraActionArguments.Read
            is LocalUpdateAction -> arguments is HydraActionArguments.Update
            is LocalDeleteAction -> arguments is HydraActionArguments.Delete
            is NavigateAction, is ShowDialogAction, is ClearFormAction, is FilterListAction, is SortListAction -> arguments == HydraActionArguments.None
        }

        private fun invalidRecordId() = failure(HydraActionErrorCode.INVALID_REQUEST, "recordId", "Record id is invalid")

        private fun limitFailure() = failure(HydraActionErrorCode.LIMIT_EXCEEDED, "values", "Mutation contains too many fields")

        /**
         * Shared helper whose path names the part of the request that failed, such as "actionId",
         * "arguments", "recordId" or "values".
         */
        private fun failure(code: HydraActionErrorCode, path: String, message: String): HydraActionRequestBuildResult.Failure =
            HydraActionRequestBuildResult.Failure(HydraActionError(code, path, message))
    }
}
