/*
 * Success holds a value. Failure holds only an error code and is typed Nothing, so it fits any
 * HydraPayloadResult.
 */
package com.jalrofen.hydrapocket.core.storage.codec

internal sealed interface HydraPayloadResult<out T> {
    data class Success<T>(val value: T) : HydraPayloadResult<T>
    data class Failure(val code: HydraPayloadErrorCode) : HydraPayloadResult<Nothing>
}
