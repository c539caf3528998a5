package com.weldenor.trading.lot.business.pnl.service.equity

/**
 * A single point on an equity curve: a timestamp in [epochSeconds] and the
 * cumulative P&L at that point in [cumulativePnl].
 */
data class EquityDataPoint(
    val epochSeconds: Long,
    val cumulativePnl: Double,
)
