/*
 * Shows an order's reason text, in red when the row's reasonHighlightProp is true; empty cells
 * clear text and style, so a reused cell keeps nothing from its previous row.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

/** Zeigt den Ausloeser/Grund eines Orders - rot, falls markiert. */
class OrderReasonCell : TableCell<TitanView.OrderUI, String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item.isNullOrEmpty()) {
            text = null
            style = ""
        } else {
            text = item
            // A missing row item or property counts as not highlighted.
            val row = tableRow?.item as? TitanView.OrderUI
            val highlight = row?.reasonHighlightProp?.get() == true
            style = if (highlight) "-fx-text-fill: red;" else ""
        }
    }
}
