package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import kotlin.uuid.Uuid

/**
 * Describes where an equity curve's data comes from.
 *
 * [query] selects the PnL data, [currency] the currency to chart, and
 * [tradeUuids] the trades in scope. [live] tells whether the source is
 * currently live.
 */
data class EquityCurveSource(
    val query: PnlQuery,
    val currency: String,
    val tradeUuids: Set<Uuid>,
    val live: Boolean,
)
