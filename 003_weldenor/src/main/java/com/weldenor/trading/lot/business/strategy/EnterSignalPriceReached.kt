/*
 * Returns true for Filled and for any non-Active state; any other Active state yields false.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

private class EnterSignalPriceReached {
    operator fun invoke(it: OrderState): Boolean = when (it) {
        is OrderState.Filled -> true
        is OrderState.Active -> false
        else -> true
    }
}
