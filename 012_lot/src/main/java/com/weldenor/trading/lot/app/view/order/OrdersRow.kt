package com.weldenor.trading.lot.app.view.order

import javafx.scene.control.TreeTableRow

internal class OrdersRow(private val pane: OrdersPane) : TreeTableRow<OrderNode>() {

    override fun updateItem(item: OrderNode?, empty: Boolean) {
        // The base class must run first so treeItem and the empty state are current before
        // styling.
        super.updateItem(item, empty)
        // no expand/collapse arrows
        disclosureNode = null
        // Rows are reused for other items, so an empty row must reset opacity and style or it
        // keeps the look of its last order.
        if (empty || item == null) {
            opacity = 1.0
            style = ""
            return
        }
        // inactive orders are dimmed; rows in the implied selection are highlighted
        opacity = if (item.isInactive) 0.4 else 1.0
        style = if (treeItem in pane.impliedSelection) "-fx-background-color: derive(-fx-accent, 70%);" else ""
    }
}
