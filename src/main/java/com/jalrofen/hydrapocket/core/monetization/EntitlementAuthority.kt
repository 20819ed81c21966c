/*
 * Names what backs an entitlement snapshot, from the store down to nothing.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class EntitlementAuthority {
    AUTHORIZED_STORE,
    VERIFIED_PUBLISHER,
    CHANNEL_POLICY,
    UNVERIFIED_CACHE,
    NONE,
}
