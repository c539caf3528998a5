@file:JvmName("CreateBookTradeCmdKt")

package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB

import kotlin.time.Instant

/** Die von beiden Seiten betroffenen Trades, dedupliziert (gleicher Trade → nur einmal). */
internal fun tradesOf(vararg sides: BookTradeSide): List<TradeDB> =
	sides.map { it.trade }.distinctBy { it.getUuid() }

/** Wirft, wenn die Plausibilitätsprüfung blockiert. */
internal fun requireValid(
	side1: BookTradeSide,
	side2: BookTradeSide,
	timestamp: Instant,
	account: AccountDB?,
	existing: Collection<ExecutionDB> = emptyList()
) {
	// Only blocking findings reject the trade; non-blocking ones are dropped silently.
	val blocker = BookTradeRules.validate(
		side1.toInput(), side2.toInput(), timestamp, account, existing
	).filter { it.blocking }
	// The message lists the class names of the blocking findings, with "?" for anonymous classes.
	if (blocker.isNotEmpty()) throw IllegalArgumentException(
		"Buchtrade ungültig: ${blocker.joinToString { it::class.simpleName ?: "?" }}"
	)
}

/**
 * Currency is not passed to the rules, so validation never sees it.
 */
internal fun BookTradeSide.toInput() = BookTradeSideInput(trade, symbol, size, price, multiplier)

/** Überträgt eine Seite in eine (neue oder bestehende) Execution; resettet die optionalen Brokerfelder. */
internal fun ExecutionDB.applySide(side: BookTradeSide, timestamp: Instant, account: AccountDB) {
	setTrade(side.trade)
	this.setAccount(account)
	this.setTimestamp(timestamp)
	setSymbol(side.symbol)
	setSize(side.size)
	setPrice(side.price)
	setMultiplier(side.multiplier)
	setCurrency(side.currency)
	// Buchtrade ist brokerlos: optionale Felder bleiben leer
	setCommission(null); setCommissionCurrency(null); setSettlement(null); setIdent(null)
	setFxRatePrice(null); setFxRateCommission(null)
}
