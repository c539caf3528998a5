/*
 * Keeps an observable list of closed positions in step with the trade pane's state flow, replacing
 * the list's contents each time they change.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.ObservableList
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class ClosedPositionsSync(
    private val tradePane: TradePane,
    private val closedPositionsList: ObservableList<ClosedPositionRowData>
) {
    suspend fun syncClosedPositions() {
        tradePane.state
            .map { it.closedPositions }
            .distinctUntilChanged()
            .collect { closedPositions ->
                // The observable list backs the table, so it is updated on the JavaFX thread
                fx {
                    closedPositionsList.setAll(closedPositions)
                }
            }
    }
}
