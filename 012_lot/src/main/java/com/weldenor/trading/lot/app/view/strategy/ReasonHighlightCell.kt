/*
 * Shows reason text, red when the row's reasonHighlightProp is true; empty or null text clears
 * both text and style.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

class ReasonHighlightCell : TableCell<EgsView.OrderUI, String>() {

    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item.isNullOrEmpty()) {
            text = null
            style = ""
        } else {
            text = item
            val row = tableRow
            val orderItem = row?.item as? EgsView.OrderUI

            // Read only here, so the colour changes only when the cell updates.
            val highlightRed = orderItem?.reasonHighlightProp?.get() == true

            style = if (highlightRed) "-fx-text-fill: red;" else ""
        }
    }
}
