package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.TradeDB

/**
 * Describes a pending close: the trade, its stock, the Smart Entry orders that still need
 * cancelling, and the open position.
 */
public data class SmartEntryClosePlan(
    val trade: TradeDB,
    val stock: Stock,
    val openOrders: List<PlannedCancel>,
    val position: XBigNum,
) {
    /** What the close will do, derived from [closeAction]. */
    val action: CloseAction? get() = closeAction(openOrders.size, position)
}
