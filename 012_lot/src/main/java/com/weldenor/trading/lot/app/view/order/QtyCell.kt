/*
 * Renders the quantity column of the orders tree table as a box of three labels: a fixed-width
 * tree prefix, the quantity and an optional right-hand tag. The labels and box are built once per
 * cell and reused on every updateItem call, which only changes their text, style and visibility.
 */
package com.weldenor.trading.lot.app.view.order

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TreeTableCell
import javafx.scene.layout.HBox

/**
 * Angepasste Mengenspalte für den TreeTableView.
 * Zeigt für Positionszeilen nur die Richtung,
 * für Order-Zeilen die vorzeichenbehaftete Menge.
 */
internal class QtyCell : TreeTableCell<OrderNode, String>() {
    /**
     * The fixed 14px width keeps quantities aligned across rows whose prefixes differ.
     */
    private val prefixLabel =
        Label().apply {
            style = "-fx-text-fill: #9ca3af;"
            prefWidth = 14.0
            minWidth = 14.0
            maxWidth = 14.0
        }
    private val qtyLabel = Label()
    private val rightLabel = Label()
    private val box =
        HBox(1.0, prefixLabel, qtyLabel, rightLabel).apply {
            alignment = Pos.CENTER_LEFT
        }

    override fun updateItem(
        item: String?,
        empty: Boolean,
    ) {
        super.updateItem(item, empty)
        // The row's whole OrderNode is needed, because the cell item alone is only the quantity
        // string.
        val node = tableRow?.item
        if (empty || node == null) {
            text = null
            graphic = null
        } else {
            val prefix = node.treePrefix
            prefixLabel.text = prefix
            // Hiding and unmanaging an empty prefix removes its 14px slot from the layout.
            prefixLabel.isVisible = prefix.isNotEmpty()
            prefixLabel.isManaged = prefix.isNotEmpty()

            // Position rows show the side in small grey text instead of a quantity, and never show
            // the tag.
            if (!node.isOrder) {
                qtyLabel.text = node.side.get()
                qtyLabel.style = "-fx-text-fill: #9ca3af; -fx-font-size: 11px;"
                rightLabel.isVisible = false
                rightLabel.isManaged = false
            } else {
                qtyLabel.text = item ?: ""
                // The colour follows the sign of the string: "+5" is blue, "-5" is red, and
                // anything else is black.
                val qtyColor = when { item?.startsWith("+") == true -> "#2563eb"; item?.startsWith("-") == true -> "#dc2626"; else -> "#000000" }
                qtyLabel.style = "-fx-font-weight: bold; -fx-text-fill: $qtyColor;"
                val right = node.right.get()!!
                // An empty right text hides the tag and frees its space.
                if (right.isNotEmpty()) {
                    rightLabel.text = right
                    rightLabel.isVisible = true
                    rightLabel.isManaged = true
                    rightLabel.style = "-fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: #6b7280;"
                } else {
                    rightLabel.isVisible = false
                    rightLabel.isManaged = false
                }
            }
            // Clearing the text leaves only the box graphic visible.
            text = null
            graphic = box
        }
    }
}
