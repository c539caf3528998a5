/*
 * A right-aligned table cell that shows a quantity and sets a PnL style class from its value.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.pnl.applyPnlStyleClassFor
import com.weldenor.trading.lot.app.javafx.pnl.clearPnlStyleClass
import javafx.geometry.Pos
import javafx.scene.control.TableCell

class QuantityCell : TableCell<Any, XBigNum>() {
    init {
        alignment = Pos.CENTER_RIGHT
    }

    override fun updateItem(item: XBigNum?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so an empty row must clear the previous item's text and style class.
        if (empty || item == null) {
            text = null
            clearPnlStyleClass()
        } else {
            // Only positive values get a plus sign: 5 shows as "+5", while zero and negatives show
            // their plain text.
            text = if (item > XBigNum.ZERO) "+$item" else item.toString()
            applyPnlStyleClassFor(item)
        }
    }
}
