package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.common.bignum.XBigNum
import javafx.beans.property.SimpleStringProperty

/**
 * UI row for one position: a [symbol] and its [position] size, with
 * [symbolProperty] exposing the symbol for table binding.
 */
class PositionUI(val symbol: String, val position: XBigNum) {

	/**
	 * Only the symbol is exposed as a property; position stays a plain value for callers to
	 * format.
	 */
	val symbolProperty = SimpleStringProperty(symbol)
}
