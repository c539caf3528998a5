/*
 * Wraps a list of NetStockPosition records in one immutable value, compared by its list contents.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class NetStockPositionSummary(
    val netStockPositions: List<NetStockPosition>,
)
