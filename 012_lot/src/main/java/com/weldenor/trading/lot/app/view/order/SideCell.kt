/*
 * Renders the Side cell of the order tree table. Order rows show a checkbox tied to the row's
 * selected property and a bold label colored by side, while detail rows show only a muted label.
 * The checkbox, label and box are built once per cell and reused on every update.
 */
package com.weldenor.trading.lot.app.view.order

import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TreeTableCell
import javafx.scene.layout.HBox

/** Table cell for the Side column, showing a CheckBox next to the colored BUY/SELL label on order rows. */
private class SideCell : TreeTableCell<OrderNode, String>() {
    private val checkBox = CheckBox()
    private val label = Label()
    private val box = HBox(4.0, checkBox, label)

    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        // A missing row item is treated like an empty cell.
        val row = tableRow?.item
        if (empty || item.isNullOrEmpty() || row == null) {
            text = null
            graphic = null
            style = ""
            return
        }
        // Content goes through the graphic, so the cell's own text stays empty.
        text = null
        if (!row.isOrder) {
            // Child row (details) — plain text, muted
            label.text = item
            label.style = "-fx-text-fill: #9ca3af; -fx-font-family: 'JetBrains Mono', monospace; -fx-font-size: 11px;"
            checkBox.isVisible = false
            // If the checkbox were hidden but still managed, it would keep its layout space and
            // shift the label.
            checkBox.isManaged = false
        } else {
            // Order row — checkbox + colored label
            val color = when (item) {
                "BUY" -> "#059669"
                "SELL" -> "#dc2626"
                else -> "#000000"
            }
            label.text = item
            label.style = "-fx-text-fill: $color; -fx-font-weight: bold;"
            checkBox.isVisible = true
            checkBox.isManaged = true
            // The checkbox is refreshed from the row on every update, and setOnAction replaces the
            // earlier handler, so a reused cell writes only to its current row.
            checkBox.isSelected = row.selected.get()
            checkBox.setOnAction { row.selected.set(checkBox.isSelected) }
        }
        graphic = box
        style = ""
    }
}
