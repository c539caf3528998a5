/*
 * Adapter used by RealizedPnlFlow that passes each pane state's realized PnL downstream, which may
 * be null.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Projects the KPI realized PnL from pane state.
 */
internal class RealizedPnlCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<XBigNum?>,
) : kotlinx.coroutines.flow.FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        // Null values are emitted, not skipped.
        downstream.emit(value.kpi.realizedPnl)
    }
}
