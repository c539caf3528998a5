/*
 * Shows an order's status text, in red when the row's statusErrorProp is true; empty or null items
 * reset text and style because cells are reused across rows.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

/** Statusspalte der Ordertabelle; rot, wenn statusError des Orders gesetzt ist. */
class OrderStatusErrorCell : TableCell<TitanView.OrderUI, String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item.isNullOrEmpty()) {
            text = null
            style = ""
            return
        }
        text = item
        val row = tableRow?.item as? TitanView.OrderUI
        // A null row or property yields false, so the text keeps its default colour.
        val highlight = row?.statusErrorProp?.get() == true
        style = if (highlight) "-fx-text-fill: red;" else ""
    }
}
