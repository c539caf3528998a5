/*
 * Lifecycle states of a backtest row, each with the label written to the CSV.
 */
package com.weldenor.trading.lot.app.view.strategy

enum class BacktestStatus(val displayName: String) {
    PENDING("Pending"),
    ACTIVE("Active"),
    COMPLETED("Completed"),
    ERROR("Error"),
    CANCELLED("Cancelled"),
}
