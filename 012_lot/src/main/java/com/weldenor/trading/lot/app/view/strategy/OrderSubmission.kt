/*
 * Places the held order through the given TWS connection with the transmit flag and returns the
 * Order that placeOrder gives back.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.order.Order

class OrderSubmission(private val order: Order, private val transmit: Boolean) {
    suspend fun execute(tws: TwsConnection): Order {
        return order.placeOrder(tws, transmit)
    }
}
