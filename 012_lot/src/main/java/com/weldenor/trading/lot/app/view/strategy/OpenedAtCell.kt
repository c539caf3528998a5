/*
 * Shows a trade's opening time as text formatted by OpenTradeRow.formatOpenedAt.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell
import kotlin.time.Instant

/** Opened, formatted via [OpenTradeRow.formatOpenedAt]. */
class OpenedAtCell : TableCell<OpenTradeRow, Instant?>() {
    override fun updateItem(item: Instant?, empty: Boolean) {
        super.updateItem(item, empty)
        // A non-empty cell passes item even when it is null, so formatOpenedAt receives that case.
        text = if (empty) null else OpenTradeRow.formatOpenedAt(item)
    }
}
