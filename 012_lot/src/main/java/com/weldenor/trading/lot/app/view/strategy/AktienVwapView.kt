/*
 * Works out a trade's symbol and net position, and turns VWAP messages into display text, passing
 * a missing-currency symbol to the localized status format.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.PnlManager

private fun TradeDB.symbolAndPosition(): Pair<String, XBigNum> {
	// With no executions the symbol falls back to an empty string.
	val symbol = executions.firstOrNull()?.symbol.orEmpty()
	val pnlData = PnlManager.calculate(executions = executions.toList())
	// Adds up quantities across every symbol in the PnL result, starting from zero, so
	// mixed-symbol executions merge into one total.
	val positionQuantity = pnlData.bySymbol.values.fold(initial = XBigNum.ZERO) { acc, symbolPnl ->
		acc + symbolPnl.quantity
	}
	return Pair(first = symbol, second = positionQuantity)
}

private fun render(message: VwapMessage): String {
	return when (message) {
		is VwapMessage.Strategy -> render(message = message.message)
		is VwapMessage.NoCurrency -> strategyFormat(
			key = "aktienVwap.status.noCurrency",
			message.symbol
		)
	}
}
