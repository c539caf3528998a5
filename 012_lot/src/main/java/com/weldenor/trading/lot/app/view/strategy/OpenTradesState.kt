/*
 * Holds the open-trades table's data. The currency default reads the current preconfiguration
 * state only when an instance is built without a currency.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.business.config.PreConfiguration

/** Open-trades table state: reporting currency, rows and P&L quality hint. */
internal data class OpenTradesState(
    val currency: String = PreConfiguration.state.value.systemCurrency,
    val trades: List<OpenTradeRowState> = emptyList(),
    val mergedPnlHint: PnlQualityHint = PnlQualityHint.NONE,
) {
    /**
     * rows and pnlQuality are read-only aliases of trades and mergedPnlHint.
     */
    val rows: List<OpenTradeRowState> get() = trades
    val pnlQuality: PnlQualityHint get() = mergedPnlHint
}
