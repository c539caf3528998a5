/*
 * Internal cold flow of nullable realized-PnL values, derived from a pane-state flow at collection
 * time.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow

internal class RealizedPnlFlow(
    private val source: Flow<TradePaneState>,
) : Flow<XBigNum?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<XBigNum?>) {
        // A fresh collector wraps each downstream.
        source.collect(RealizedPnlCollector(collector))
    }
}
