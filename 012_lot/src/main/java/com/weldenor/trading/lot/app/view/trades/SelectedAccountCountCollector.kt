/*
 * Turns each TradesPaneState into a "selected/total" label built from its filter's account
 * collections.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class SelectedAccountCountCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<TradesPaneState> {
    /**
     * For example, 3 selected of 10 accounts emits "3/10"; two empty collections emit "0/0".
     */
    override suspend fun emit(
        value: TradesPaneState,
    ) = collector.emit(
        value = with(receiver = value.filter) {
            "${selectedAccount.size}/${allAccounts.size}"
        },
    )
}
