package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.contract.PriceSource

/**
 * Label naming the price sources behind a P&L total, or null when there are no open positions.
 *
 * The source names are sorted and joined with `+`; `NONE` is appended when some positions
 * have no price.
 */
fun priceSourceLabel(openPositionCount: Int, quality: PnlQuality): String? {
    // With no open positions there is nothing priced, so no label is shown rather than an empty
    // string.
    if (openPositionCount == 0) return null

    // Sorting keeps the label stable regardless of set order, e.g. sources B and A with two
    // unpriced positions give "A+B+NONE".
    val parts = quality.priceSources.map { it.name }.sorted().toMutableList()
    if (quality.positionsWithoutPrice > 0) parts += "NONE"
    return parts.joinToString("+")
}

/** [priceSourceLabel] for a per-trade row. */
fun TradePnl.priceSourceLabel(): String? =
    priceSourceLabel(openPositions.size, quality)
