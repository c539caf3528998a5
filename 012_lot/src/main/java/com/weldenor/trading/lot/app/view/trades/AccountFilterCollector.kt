/*
 * Adapts a downstream String collector so it accepts TradesPaneState values, forwarding only each
 * state's account filter.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class AccountFilterCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<TradesPaneState> {
    /**
     * Suspends until the downstream emit returns, so backpressure reaches the source.
     */
    override suspend fun emit(
        value: TradesPaneState,
    ) = collector.emit(
        value = with(receiver = value.filter) { accountFilter },
    )
}
