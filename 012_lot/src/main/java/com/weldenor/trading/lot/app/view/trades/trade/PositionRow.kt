package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat
import com.weldenor.trading.lot.util.coroutine.setIfChanged

import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty

/**
 * Reactive view model for a position row.
 *
 * The row keeps long-lived JavaFX properties; [update] writes the values of a new [PositionRowData]
 * into them, so bound cells keep observing the same property objects.
 */
class PositionRow(item: PositionRowData) {
    val symbol: SimpleStringProperty = SimpleStringProperty(item.symbol)
    /**
     * The position is kept as a number rather than preformatted text, unlike the prices, so cells
     * can format or compare it themselves.
     */
    val position: SimpleObjectProperty<XBigNum> = SimpleObjectProperty(item.position)
    val entryPrice: SimpleStringProperty = SimpleStringProperty(formatPrice(item.entryPrice))
    val currentPrice: SimpleStringProperty = SimpleStringProperty(formatPrice(item.currentPrice))
    val unrealizedPnl: SimpleObjectProperty<XBigNum?> = SimpleObjectProperty(item.unrealizedPnl)

    /**
     * Applies [item] to the long-lived properties. `setIfChanged` leaves fields that didn't move
     * untouched, so listeners only fire for real changes.
     */
    fun update(item: PositionRowData) {
        symbol.setIfChanged(item.symbol)
        position.setIfChanged(item.position)
        // Prices are compared as formatted strings, so a change that formats to the same text
        // fires no listener.
        entryPrice.setIfChanged(formatPrice(item.entryPrice))
        currentPrice.setIfChanged(formatPrice(item.currentPrice))
        unrealizedPnl.setIfChanged(item.unrealizedPnl)
    }

    companion object {
        /**
         * A null price is passed straight to the formatter, so the display for an unknown price is
         * decided there.
         */
        fun formatPrice(price: XBigNum?): String = PnlFormat.formatAmount(price)
    }
}
