package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.ib.tws.api.TwsConnection

/** Cancels an order on an already-resolved connection. */
internal suspend fun cancelOrderOn(connection: TwsConnection, orderId: Int) {
    // Only issues the cancel for this order id.
    connection.cancelOrder(orderId)
}
