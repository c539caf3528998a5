/*
 * Enumerates four tick delivery methods that carry no extra data.
 */
package com.weldenor.trading.ib.tws.api.type

enum class TickDeliveryMethod {
    TICK_SIZE,
    TICK_PRICE,
    TICK_OPTION_COMPUTATION,
    TICK_GENERIC,
}
