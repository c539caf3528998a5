/*
 * Cancels one order, whose id is fixed at construction, over a given TWS connection.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.ib.tws.api.TwsConnection

private class CancelOrderCommand(private val orderId: Int) {

    suspend operator fun invoke(connection: TwsConnection) {
        connection.cancelOrder(orderId)
    }
}
