/*
 * Maps each store channel to the authority expected to vouch for its entitlements; UPTODOWN has
 * none.
 */
package com.jalrofen.hydrapocket.core.monetization

fun StoreChannel.expectedAuthority(): EntitlementAuthority = when (this) {
  StoreChannel.PLAY, StoreChannel.HUAWEI -> EntitlementAuthority.AUTHORIZED_STORE
  StoreChannel.DIRECT -> EntitlementAuthority.VERIFIED_PUBLISHER
  StoreChannel.UPTODOWN -> EntitlementAuthority.NONE
}
