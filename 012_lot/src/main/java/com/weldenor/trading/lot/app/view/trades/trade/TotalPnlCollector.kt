package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards totalPnl once per state, null (not fully priced) included; downstream suspension also
 * suspends the upstream emitter.
 */
internal class TotalPnlCollector(private val collector: FlowCollector<XBigNum?>) : FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        collector.emit(value.kpi.totalPnl)
    }
}
