/*
 * Names the actions that ValidatedHydraActionRequest.rejectReserved turns into an
 * ACTION_NOT_EXECUTABLE_V1 failure.
 */
package com.jalrofen.hydrapocket.core.actions.policy

enum class HydraReservedAction {
    ARCHIVE,
    DUPLICATE,
    LINK_RECORD,
    UNLINK_RECORD,
    SET_STATUS,
    INCREMENT,
    DECREMENT,
    AGGREGATE,
    CALCULATE,
    EXPORT_LOCAL,
}
