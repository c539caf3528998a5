/*
 * Sends an order built from the pane's current inputs to the strategy and always resets the
 * running flag afterwards.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.strategy.EarningsStrategy

/**
 * Bündelt das Absetzen der Order inklusive Loading-Handling.
 */
internal suspend fun EarningsPane.placeEarningsOrder(
    underlying: Stock,
    expirations: EarningsStrategy.Expirations
) {
    // The finally block clears runningProperty even when placeOrder throws or the coroutine is
    // cancelled.
    try {
        strategy.placeOrder(
            stock = underlying,
            expirations = expirations,
            putStrike = putStrikeProperty.value.orEmpty(),
            callStrike = callStrikeProperty.value.orEmpty(),
            quantityText = quantityProperty.value.toString(),
            accountId = accountIdProperty.get(),
            transmit = transmitProperty.get()
        )
    } finally {
        runningProperty.value = false
    }
}
