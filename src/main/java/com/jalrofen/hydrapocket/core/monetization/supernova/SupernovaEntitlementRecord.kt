package com.jalrofen.hydrapocket.core.monetization.supernova

/**
 * Последняя проверенная пара email/подписка, хранящаяся только в зашифрованном виде.
 */
data class SupernovaEntitlementRecord(
    val email: String,
    val active: Boolean,
    val product: String?,
    val checkedAtMillis: Long,
)
