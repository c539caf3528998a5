/*
 * Provides JavaFX table helpers and Contract extension properties for the positions view. Two cell
 * factories render an item's string form with no graphic, and one of them also right-aligns it.
 * The properties derive the basis contract, a readable symbol and a short asset-type code.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn

/** Installs a cell factory that renders the item's string form with no graphic. */
internal fun <S, T> TableColumn<S, T>.standardCellFactory() {
    setCellFactory {
        object : TableCell<S, T>() {
            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)
                // Empty or null items clear the text so that a reused cell never shows a stale
                // value.
                text = if (!empty && item != null) item.toString() else null
                graphic = null
            }
        }
    }
}

/** Installs a cell factory like [standardCellFactory], but with right-aligned text. */
internal fun <S, T> TableColumn<S, T>.rightAlign() {
    setCellFactory {
        object : TableCell<S, T>() {
            init {
                // The style is set once per cell because updateItem never resets it.
                style = "-fx-alignment: center-right;"
            }

            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (!empty && item != null) item.toString() else null
                graphic = null
            }
        }
    }
}

/**
 * An option resolves to its underlying, and any other contract is its own basis.
 */
internal val Contract.basisContract: Contract
    get() = if (this is Option) underlying else this

/**
 * The underlying's humanSymbol gets "/tradingClass" appended only when the trading class differs
 * from the underlying's ticker symbol, so underlying X with class Y gives "X/Y".
 */
internal val Contract.humanSymbol: String
    get() = when (this) {
        is Option -> underlying.humanSymbol + if (underlying.tickerSymbol != tradingClass) "/$tradingClass" else ""
        else -> this.symbol
    }

/**
 * Any contract type other than option, stock or future falls back to "???".
 */
internal val Contract.assetType: String
    get() = when (this) {
        is Option -> "OPT"
        is Stock -> "STK"
        is Future -> "FUT"
        else -> "???"
    }
