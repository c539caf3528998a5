package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSource
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult

/**
 * Folds the computed PnL [result] into the [EquityCurveSource] the equity curve
 * is drawn from.
 */

internal val TradesPaneController.toEquity:
            suspend (query: PnlQuery, currency: String, result: PnlResult)
            -> EquityCurveSource
    get() =
        { query, currency, result ->
            EquityCurveSource(
                query = query,
                currency = currency,
                tradeIds = result.byTrade.keys,
                live = result.toStatus().live,
            )
        }
