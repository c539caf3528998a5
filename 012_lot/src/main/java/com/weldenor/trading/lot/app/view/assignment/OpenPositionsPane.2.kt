package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.view.assignment.item.PositionUI
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import kotlin.uuid.Uuid

/**
 * Compute the list of open positions of a trade from a [PnlResult], sorted by symbol. Positions with zero quantity are filtered out.
 */
fun PnlResult.openPositionRows(
    tradeUuid: Uuid,
): List<PositionUI> {
    // An unknown trade UUID, or a trade with no open positions, yields an empty list rather than
    // an error.
    val tradePnl = byTrade[tradeUuid]
    // compareTo is used instead of equals so that zero in any scale, such as 0.00, is also
    // dropped.
    return (tradePnl?.openPositions.orEmpty())
        .filter { it.quantity.compareTo(XBigNum.ZERO) != 0 }
        .map { PositionUI(it.symbol, it.quantity) }
        .sortedBy { it.symbol }
}
