package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderState

/**
 * What an order status check revealed: the state the order ended in, the
 * highest filled quantity observed, and whether any fill was seen.
 */
data class CloseObservation(
    val end: OrderState,
    val maxFilled: XBigNum,
    val sawFill: Boolean,
)
