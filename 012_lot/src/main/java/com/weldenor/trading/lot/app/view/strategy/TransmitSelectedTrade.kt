package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.TableView

suspend fun EarningsVolaEdgePane.transmitSelectedTrade(earningsTable: TableView<EarningsResult>) = try {
    // Only trade through a healthy desk that can place orders
    deskSelection.value.value
            ?.takeIf { it.healthy && it.orders != null }
            ?.also { desk ->
                val result = earningsTable.selectionModel.selectedItem
                // The quantity is truncated toward zero, so 2.9 orders 2.
                val quantity = quantityProperty.value.toInt()
                // The selected row may be null when nothing is selected in the table.
                desk.transmitTrade(result, quantity)
            }
    // Returns Unit whether or not a trade was sent, so callers cannot tell the two apart.
    Unit
} finally {
    // The running flag is cleared on the FX thread whether or not the trade went through
    fx { resetRunningFlag() }
}
