package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Formats the win rate as text: null prints as an en dash, anything else
// prints as the formatted amount followed by " %".
class WinRateTextFlow(
    private val upstream: Flow<XBigNum?>,
) : Flow<String> {
    /**
     * Each collect call subscribes to the upstream flow again; this flow holds no shared state.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WinRateTextCollector(collector))
    }
}
