/*
 * Shows status text, red when the row's statusErrorProp is true; empty or null text clears both
 * text and style.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

class StatusErrorCell : TableCell<EgsView.OrderUI, String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item.isNullOrEmpty()) {
            text = null
            style = ""
        } else {
            text = item
            val row = tableRow
            val orderItem = row?.item as? EgsView.OrderUI

            // Read once per update; a null row or a non-OrderUI item counts as no error.
            val showError = orderItem?.statusErrorProp?.get() == true

            style = if (showError) "-fx-text-fill: red;" else ""
        }
    }
}
