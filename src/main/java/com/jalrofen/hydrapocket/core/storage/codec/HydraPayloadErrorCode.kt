/*
 * Lists the reasons a payload codec operation can fail, as carried by HydraPayloadResult.Failure.
 */
package com.jalrofen.hydrapocket.core.storage.codec

internal enum class HydraPayloadErrorCode {
    UNSUPPORTED_VERSION,
    UNSUPPORTED_TYPE,
    CORRUPT,
    LIMIT_EXCEEDED,
    NON_FINITE,
}
