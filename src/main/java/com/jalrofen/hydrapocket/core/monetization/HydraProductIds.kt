package com.jalrofen.hydrapocket.core.monetization

/** Immutable once any checkout console accepts the identifier. */
object HydraProductIds {
  const val FINAL_CONTRACT_CANDIDATE = true
  const val IMMUTABLE_AFTER_CONSOLE_CREATION = true
  /**
   * subscriptionIds is built from PRO, so changing PRO changes the subscription set too.
   */
  const val PRO = "hydrapocket_pro"
  val subscriptionIds: Set<String> = setOf(PRO)
}
