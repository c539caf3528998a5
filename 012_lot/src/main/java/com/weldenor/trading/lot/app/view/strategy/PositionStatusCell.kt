/*
 * Shows a position's status text, in red when the row's statusHighlightProp is true; empty or null
 * items reset text and style because cells are reused across rows.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

/** Statusspalte der Positionstabelle; rot, wenn die Position markiert ist. */
class PositionStatusCell : TableCell<TitanView.PositionUI, String>() {
    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item.isNullOrEmpty()) {
            text = null
            style = ""
            return
        }
        text = item
        val row = tableRow?.item as? TitanView.PositionUI
        // A null row or property yields false, so the text keeps its default colour.
        val highlight = row?.statusHighlightProp?.get() == true
        style = if (highlight) "-fx-text-fill: red;" else ""
    }
}
