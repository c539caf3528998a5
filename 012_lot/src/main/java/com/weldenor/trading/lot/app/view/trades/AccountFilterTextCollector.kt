/*
 * Unwraps each TradesPaneState into its filter's account filter string and hands it to the wrapped
 * collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class AccountFilterTextCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<TradesPaneState> {
    override suspend fun emit(
        value: TradesPaneState,
    ) = collector.emit(
        value = with(receiver = value.filter) { accountFilter },
    )
}
