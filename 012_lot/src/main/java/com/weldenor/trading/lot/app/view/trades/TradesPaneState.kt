/*
 * Groups the trades pane's KPI, filter, currency, trades and P&L status into one data-class value.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint

internal data class TradesPaneState(
    val kpi: KpiState,
    val filter: FilterState,
    val currency: String,
    val trades: TradesState,
    val status: PnlStatus,
) {
    /**
     * Read from status on every access rather than stored, so it cannot drift from status.
     */
    val pnlQuality: PnlQualityHint get() = status.quality
}
