/*
 * Pulls the win rate from each pane state's KPI snapshot and emits it unchanged downstream.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.FlowCollector

class WinRateCollector<T>(
    private val downstream: FlowCollector<XBigNum?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other value type fails this cast.
        val s = value as TradesPaneState
        downstream.emit(s.kpi.winRate)
    }
}
