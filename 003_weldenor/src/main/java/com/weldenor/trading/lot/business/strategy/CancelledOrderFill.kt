package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderState

/**
 * Fill information for a cancelled order.
 *
 *  - [filledSnapshot] is the filled quantity from the final snapshot.
 *  - [maxFilledSeen] is the highest filled quantity across the
 *    observations.
 *  - [endState] is the state the final snapshot reported, if any.
 *  - [sawFill] records whether any fill was observed. Defaults to false.
 */
data class CancelledOrderFill(
    val orderQuantity: XBigNum,
    val filledSnapshot: XBigNum,
    val endState: OrderState?,
    val maxFilledSeen: XBigNum = XBigNum.ZERO,
    val sawFill: Boolean = false,
)
