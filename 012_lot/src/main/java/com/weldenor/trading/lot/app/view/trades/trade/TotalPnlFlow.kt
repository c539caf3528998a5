/*
 * Maps each upstream TradePaneState to its kpi.totalPnl through TotalPnlCollector; every collect
 * starts its own upstream collection, with nothing cached.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TotalPnlFlow(private val upstream: Flow<TradePaneState>) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        upstream.collect(
            TotalPnlCollector(collector)
        )
    }
}
