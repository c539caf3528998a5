/*
 * Adapts a pane-state flow into a win-rate flow; every collect call runs upstream.collect again
 * through a new WinRateCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WinRateFlow(
    private val upstream: Flow<TradesPaneState>,
) : Flow<XBigNum?> {
    override suspend fun collect(collector: FlowCollector<XBigNum?>) {
        upstream.collect(WinRateCollector(collector))
    }
}
