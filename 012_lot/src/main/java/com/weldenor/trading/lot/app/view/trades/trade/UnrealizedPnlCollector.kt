/*
 * Forwards each TradePaneState's kpi.unrealizedPnl, null included, to the wrapped collector, one
 * emission per state, with no filtering.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.FlowCollector

internal class UnrealizedPnlCollector(private val collector: FlowCollector<XBigNum?>) : FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        collector.emit(value.kpi.unrealizedPnl)
    }
}
