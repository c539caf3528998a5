/*
 * Adapts a collector of account lists so that it accepts whole pane states instead.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB

import kotlinx.coroutines.flow.FlowCollector

class SelectedAccountCollector(
    private val collector: FlowCollector<List<AccountDB>>
) : FlowCollector<TradesPaneState> {
    /**
     * Each pane state sends its filter's selected-account list downstream unchanged.
     */
    override suspend fun emit(value: TradesPaneState) =
        collector.emit(value.filter.selectedAccount)
}
