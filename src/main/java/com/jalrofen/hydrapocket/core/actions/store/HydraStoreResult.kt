/*
 * Holds a store outcome as either a value or a failure reason.
 */
package com.jalrofen.hydrapocket.core.actions.store

sealed interface HydraStoreResult<out T> {
    data class Success<T>(val value: T) : HydraStoreResult<T>
    /**
     * Typed as HydraStoreResult<Nothing>, so one Failure fits a result of any value type.
     */
    data class Failure(val reason: HydraStoreFailure) : HydraStoreResult<Nothing>
}
