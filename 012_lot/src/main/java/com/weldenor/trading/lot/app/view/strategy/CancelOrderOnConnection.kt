package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.ib.tws.api.TwsConnection

/**
 * Cancels a single order directly on the given connection.
 */
suspend fun cancelOrderOnConnection(connection: TwsConnection, orderId: Int) {
    // No account or contract-manager check happens here; the caller chooses the connection.
    connection.cancelOrder(orderId)
}
