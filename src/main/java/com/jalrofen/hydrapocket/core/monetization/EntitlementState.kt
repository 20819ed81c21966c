/*
 * Lifecycle states of an entitlement; only PRO_ACTIVE can grant Pro.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class EntitlementState {
    FREE,
    PRO_ACTIVE,
    PRO_EXPIRED,
    PENDING,
    CANCELLED,
    UNKNOWN,
    ERROR,
}
