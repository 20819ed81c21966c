/*
 * A library outcome: either a value or a failure reason.
 */
package com.jalrofen.hydrapocket.core.library

sealed interface HydraToolLibraryResult<out T> {
    data class Success<T>(val value: T) : HydraToolLibraryResult<T>
    /**
     * Because T is covariant and this is typed Nothing, one Failure fits every
     * HydraToolLibraryResult<T>.
     */
    data class Failure(val reason: HydraToolLibraryFailure) : HydraToolLibraryResult<Nothing>
}
