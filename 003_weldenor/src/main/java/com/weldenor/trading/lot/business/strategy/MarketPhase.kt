package com.weldenor.trading.lot.business.strategy

/**
 * Trading session phases: pre-market, regular trading hours, closed.
 */
private enum class MarketPhase {
    PRE,
    RTH,
    CLOSED
}
