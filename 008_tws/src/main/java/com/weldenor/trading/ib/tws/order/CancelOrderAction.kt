package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.TwsConnection

/** Storniert die Order mit der angegebenen ID über diese Verbindung. **/
internal suspend fun TwsConnection.cancelOrderAction(orderId: Int) {
    // Passes only the order ID, so the cancel does not check whether the order is still open.
    cancelOrder(orderId)
}
