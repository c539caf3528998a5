package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException

/**
 * Führt die asynchrone Order-Änderung durch.
 * Zeigt bei Fehlern eine Fehlermeldung.
 *
 * @param orderManager Der Order-Manager
 * @param state Der Order-State
 * @param newOrder Die Order-Repräsentation
 */
internal suspend fun OrdersPane.performReplace(
    orderManager: IOrderManager,
    state: OrderState,
    newOrder: Order,
) {
    try {
        // A state that is not Active fails this cast. The ClassCastException is caught below and
        // shown like any other failure.
        orderManager.replace(state as OrderState.Active, newOrder)
    } catch (e: Exception) {
        // Cancellation is left out of the error log, but the status label is still set.
        if (e !is CancellationException) {
            logger.error(e) { "Orders-Ansicht: Order-Änderung fehlgeschlagen" }
        }
        fx {
            statusLabel.text = orderFormat("order.status.error", e.message)
        }
    }
}
