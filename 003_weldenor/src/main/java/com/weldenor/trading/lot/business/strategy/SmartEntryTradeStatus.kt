package com.weldenor.trading.lot.business.strategy

/**
 * Status eines Smart-Entry-Trades: wartet auf Fill, offen oder geschlossen.
 */
enum class SmartEntryTradeStatus {
    /**
     * Declaration order defines ordinal values; reordering changes comparisons or persistence
     * based on them.
     */
    WAITING_FOR_FILL,
    OPEN,
    CLOSED
}
