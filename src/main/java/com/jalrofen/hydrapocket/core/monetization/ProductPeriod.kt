/*
 * Enumerates exactly two billing periods: monthly and yearly.
 */
package com.jalrofen.hydrapocket.core.monetization

enum class ProductPeriod {
    MONTHLY,
    YEARLY,
}
