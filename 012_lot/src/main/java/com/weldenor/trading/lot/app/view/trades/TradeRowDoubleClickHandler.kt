/*
 * Calls the pane's openTradeDetail for its fixed row only when the mouse event's click count is
 * exactly two.
 */
package com.weldenor.trading.lot.app.view.trades

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class TradeRowDoubleClickHandler(
    private val pane: TradesPane,
    private val row: TradeRow,
) : EventHandler<MouseEvent> {
    override fun handle(e: MouseEvent) {
        if (e.clickCount == 2) pane.openTradeDetail(row)
    }
}
