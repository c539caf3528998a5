package com.weldenor.trading.lot.business.pnl.service.period

/** A PnL reporting period. */
enum class PnlPeriod {
    /**
     * ALL is a period choice like the others; PnlPeriodBounds allows a null from, which gives no
     * start instant.
     */
    TODAY, WEEK, MONTH, YEAR, ALL
}
