/*
 * Adapter used by OpenPositionsFlow to pass each pane state's open-position list downstream.
 */
package com.weldenor.trading.lot.app.view.trades.trade

/**
 * Projects the open positions from pane state.
 */
class OpenPositionsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<PositionRowData>>,
) : kotlinx.coroutines.flow.FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        // No filtering: repeats are passed on.
        downstream.emit(value.openPositions)
    }
}
