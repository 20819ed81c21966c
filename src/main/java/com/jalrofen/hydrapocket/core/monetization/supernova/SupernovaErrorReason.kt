/*
 * Lists six Supernova error reasons, covering email, network, server and response.
 */
package com.jalrofen.hydrapocket.core.monetization.supernova

enum class SupernovaErrorReason {
    INVALID_EMAIL,
    NO_CONNECTION,
    TIMEOUT,
    SERVER,
    MALFORMED_RESPONSE,
    UNKNOWN,
}
