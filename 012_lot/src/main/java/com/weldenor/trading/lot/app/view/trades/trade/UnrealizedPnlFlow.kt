/*
 * Maps each upstream TradePaneState to its nullable kpi.unrealizedPnl via UnrealizedPnlCollector;
 * each collect runs its own upstream collection, passing repeated values through.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnrealizedPnlFlow(private val upstream: Flow<TradePaneState>) : Flow<XBigNum?> {
    override suspend fun collect(collector: FlowCollector<XBigNum?>) {
        upstream.collect(
            UnrealizedPnlCollector(collector)
        )
    }
}
