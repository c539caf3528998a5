package com.weldenor.trading.lot.app.plot.equity

/**
 * Data point for the equity curve chart.
 * Represents cumulative P&L at a specific point in time.
 *
 * @property epochSeconds Unix timestamp in seconds
 * @property cumulativePnl Cumulative profit/loss up to this point
 */
data class EquityDataPoint(
    val epochSeconds: Long,
    val cumulativePnl: Double
)
