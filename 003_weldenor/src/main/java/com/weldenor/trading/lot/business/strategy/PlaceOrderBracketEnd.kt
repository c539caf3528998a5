/*
 * Forwards an order's bracket end state, with its order manager and account, unchanged to
 * recordBracketEnd.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState

private suspend fun SmartEntryEquitiesStrategy.placeOrderBracketEnd(
    orders: IOrderManager,
    accountId: String,
    order: Order,
    end: OrderState,
) {
    recordBracketEnd(orders, accountId, order, end)
}
