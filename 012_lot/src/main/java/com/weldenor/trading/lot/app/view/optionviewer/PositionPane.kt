/*
 * Private helpers for a position table: two column cell factories that show each item's toString
 * (one of them right-aligned), and Contract extensions giving the basis contract, a readable
 * symbol and a short asset-type code.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock

import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn

/**
 * Replaces any existing cell factory, so a later rightAlign call discards this one.
 */
private fun <S, T> TableColumn<S, T>.standardCellFactory() {
    setCellFactory {
        object : TableCell<S, T>() {
            override fun updateItem(item: T, empty: Boolean) {
                super.updateItem(item, empty)
                // Clearing text for empty or null items keeps reused cells from showing stale
                // values.
                text = if (empty || item == null) null else item.toString()
                graphic = null
            }
        }
    }
}

private fun <S, T> TableColumn<S, T>.rightAlign() {
    setCellFactory {
        object : TableCell<S, T>() {
            init { style = "-fx-alignment: center-right;" }
            override fun updateItem(item: T, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (empty || item == null) null else item.toString()
                graphic = null
            }
        }
    }
}

private fun Contract.getBasisContract() = if (this is Option) underlying else this
/**
 * An option uses its underlying's symbol, plus "/" and tradingClass when that class is set and
 * differs from the underlying's tickerSymbol.
 */
private fun Contract.getHumanSymbol(): String = if (this is Option) underlying.getHumanSymbol() +
        (if (underlying.tickerSymbol != tradingClass && tradingClass != null) "/" + tradingClass else "") else symbol

private fun Contract.getAssetType() = when (this) {
            is Option -> "OPT"
            is Stock -> "STK"
            is Future -> "FUT"
            else -> "???"
        }
