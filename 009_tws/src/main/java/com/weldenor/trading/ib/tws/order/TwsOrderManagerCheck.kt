/*
 * Sends an order to TWS as a what-if request, which previews it instead of placing it.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.Order

internal suspend fun TwsOrderManager.sendCheckOrder(order: Order, accountId: String?, orderId: Int) {
    // Transmit stays true so that the check actually reaches TWS.
    sendOrderToTws(
        order = order,
        accountId = accountId,
        whatIf = true,
        transmit = true,
        orderId = orderId,
    )
}
