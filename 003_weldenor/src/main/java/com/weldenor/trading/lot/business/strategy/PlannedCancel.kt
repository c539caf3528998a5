package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState

/** An order planned for cancellation, with its active state and a snapshot of its filled amount. */
data class PlannedCancel(
    val order: Order,
    val state: OrderState.Active,
    val filledSnapshot: XBigNum,
)
