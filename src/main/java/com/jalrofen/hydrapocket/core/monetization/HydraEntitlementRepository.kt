/*
 * Mirrors the billing gateway's entitlement stream into two state flows. One holds the raw
 * last-known snapshot; the other holds a verified entitlement that is PRO_ACTIVE only when that
 * snapshot grants Pro for the gateway's channel. Both start from the gateway's current value. A
 * collector on a supervisor scope then passes every emission to accept, and refresh does the same
 * with a freshly fetched snapshot. close cancels that scope and disconnects the gateway.
 */
package com.jalrofen.hydrapocket.core.monetization

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HydraEntitlementRepository(
  private val gateway: StoreBillingGateway,
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : Closeable {
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  /**
   * Serializes accept calls so each caller writes both flows before another starts.
   */
  private val mutation = Mutex()
  private val _lastKnownState = MutableStateFlow(gateway.entitlement.value)
  private val _verifiedCurrentEntitlement = MutableStateFlow(
    gateway.entitlement.value.effective(),
  )

  val lastKnownState: StateFlow<EntitlementSnapshot> = _lastKnownState.asStateFlow()
  val verifiedCurrentEntitlement: StateFlow<VerifiedCurrentEntitlement> =
    _verifiedCurrentEntitlement.asStateFlow()

  init {
    scope.launch {
      gateway.entitlement.collectLatest(::accept)
    }
  }

  suspend fun refresh(): VerifiedCurrentEntitlement {
    accept(gateway.refreshEntitlement())
    // Reads the flow after the lock is released, so a concurrent emission may already have
    // replaced this result.
    return verifiedCurrentEntitlement.value
  }

  suspend fun accept(snapshot: EntitlementSnapshot) {
    mutation.withLock {
      _lastKnownState.value = snapshot
      _verifiedCurrentEntitlement.value = snapshot.effective()
    }
  }

  private fun EntitlementSnapshot.effective(): VerifiedCurrentEntitlement {
    val state = if (grantsProFor(gateway.channel)) {
      EntitlementState.PRO_ACTIVE
    } else {
      EntitlementState.FREE
    }
    return VerifiedCurrentEntitlement(state, this)
  }

  override fun close() {
    scope.cancel()
    gateway.disconnect()
  }
}
