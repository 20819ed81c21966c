/*
 * Always reports the DIRECT channel, and each create call builds a new DirectStoreGateway.
 */
package com.jalrofen.hydrapocket.core.monetization

/** Creates the store-billing gateway. */
object StoreBillingGatewayFactory {
    val channel: StoreChannel = StoreChannel.DIRECT

    fun create(): StoreBillingGateway = DirectStoreGateway()
}
