package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk

/**
 * Piazza l'ordine tramite la strategy usando il contract di cross trading corrente e lo stato di
 * `transmitProperty`; al termine, anche su errore o cancellazione, rimette `runningProperty` a `false`.
 */
internal suspend fun FibonacciView.runPlaceOrder(
    desk: Desk,
    quantity: Int,
) {
    try {
        val contract = crossTradingContractProperty.value
        // transmitProperty is read once, before the call, so later toggles do not affect this
        // order.
        val transmit = transmitProperty.get()
        strategy.placeOrder(desk, contract, quantity, transmit)
    } finally {
        // This resets the running flag on every exit path, including an exception from placeOrder.
        runningProperty.value = false
    }
}
