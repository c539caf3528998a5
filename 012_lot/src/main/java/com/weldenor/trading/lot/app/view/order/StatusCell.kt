/*
 * Shows an order row's status string as a rounded badge whose text and background colours depend
 * on the status. Empty cells and non-order rows stay blank. A new Label is created on every
 * updateItem call rather than reused.
 */
package com.weldenor.trading.lot.app.view.order

import javafx.scene.control.Label
import javafx.scene.control.TreeTableCell

/**
 * Status-Spalte mit farbigem Badge-Hintergrund.
 */
internal class StatusCell : TreeTableCell<OrderNode, String>() {
    override fun updateItem(
        item: String?,
        empty: Boolean,
    ) {
        super.updateItem(item, empty)
        val node = tableRow?.item
        // Position rows, whose isOrder is false, and null or empty status strings get no badge.
        // The early return skips building one.
        if (empty || item.isNullOrEmpty() || node == null || !node.isOrder) {
            text = null
            graphic = null
            return
        }
        graphic =
            Label(item).apply {
                // Strings not listed here, such as Unknown, NotFound or PartCancelled from
                // formatStatus, fall back to the grey pair.
                val (textColor, bgColor) =
                    when (item) {
                        "Filled" -> "#6b7280" to "#f3f4f6"
                        "PartFilled" -> "#d97706" to "#fef3c7"
                        "Submitted" -> "#2563eb" to "#dbeafe"
                        "PreSubmitted" -> "#7c3aed" to "#ede9fe"
                        "Cancelled" -> "#9ca3af" to "#f3f4f6"
                        "Rejected" -> "#dc2626" to "#fef2f2"
                        "Held" -> "#7c3aed" to "#ede9fe"
                        "Pending" -> "#2563eb" to "#dbeafe"
                        else -> "#6b7280" to "#f3f4f6"
                    }
                // trimIndent removes the shared leading whitespace, so the block becomes a plain
                // list of CSS declarations.
                style =
                    """
                    -fx-font-size: 11px;
                    -fx-font-weight: 500;
                    -fx-text-fill: $textColor;
                    -fx-background-color: $bgColor;
                    -fx-background-radius: 4;
                    -fx-padding: 1 8 1 8;
                """.trimIndent()
            }
        text = null
    }
}
