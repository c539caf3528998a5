package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.Order

/**
 * Schickt die Order mit ihrer vorhandenen Order-ID erneut an TWS.
 */
internal suspend fun TwsOrderManager.checkOrderResponse(order: Order, accountId: String, orderId: Int) {
    // Reuses the given order ID instead of drawing a new one, so TWS treats this as an update of
    // that order.
    sendOrderToTws(
        order = order,
        accountId = accountId,
        transmit = true,
        orderId = orderId,
        orderState = true
    )
}
