/*
 * Returns true for any order state that is not a Pending instance.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

internal fun isNotPendingState(orderState: OrderState): Boolean {
    return orderState !is OrderState.Pending
}
