/*
 * Supplies JavaFX column helpers that show each item's toString, blank for empty rows or null
 * items, one of them right-aligned, plus Contract display properties for the basis contract, a
 * readable symbol and an asset-type code. Each helper replaces the column's cell factory, so the
 * last one called sets how the column renders.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn

internal fun <S,T> TableColumn<S, T>.standardCellFactory() {
    setCellFactory {
        object : TableCell<S, T>() {
            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)
                // Cells are reused, so text must be cleared on empty or null, or it keeps a
                // previous row's text.
                text = if (empty || item == null)  null else item.toString()
                graphic = null
            }
        }
    }
}

internal fun <S,T> TableColumn<S, T>.rightAlign() {
    setCellFactory {
        object : TableCell<S, T>() {
            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (empty || item == null)  null else item.toString()
                graphic = null
            }
            init {
                // The style does not depend on the item, so it is set once when the cell is
                // created.
                style = "-fx-alignment: center-right;"
            }
        }
    }
}

/**
 * An option resolves to its underlying, and any other contract resolves to itself.
 */
internal val Contract.basisContract: Contract
    get() = when(this) {
        is Option -> this.underlying
        else -> this
    }

// UI to Human description of a contract
internal val Contract.humanSymbol: String get() = when(this) {
    is Option -> this.underlying.humanSymbol + if(this.underlying.tickerSymbol != this.tradingClass) "/" + this.tradingClass else ""
    else -> this.symbol
}

/**
 * A contract of any other type gives "???".
 */
internal val Contract.assetType: String get() = when(this) {
    is Option -> "OPT"
    is Stock -> "STK"
    is Future -> "FUT"
    else -> "???"
}
