package com.weldenor.trading.lot.business.entity

/**
 * Lifecycle of a trade, stored by name in column "state": planned, then active, then archived.
 */
enum class TradeState {
    /**
     * Constants are stored by name, so renaming or removing one breaks rows already saved.
     */
    PLANNED,
    ACTIVE,
    ARCHIVED
}
