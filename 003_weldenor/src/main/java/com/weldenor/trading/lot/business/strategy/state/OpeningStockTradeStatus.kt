/*
 * Lists the six states an opening stock trade can hold.
 */
package com.weldenor.trading.lot.business.strategy.state

enum class OpeningStockTradeStatus {
    PLANNED,
    SKIPPED,
    PLACED,
    FILLED,
    REJECTED,
    CLOSED
}
