package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying

import mu.KLogger

/**
 * Caches parsed [Contract]s by symbol and answers a few recurring questions about them.
 */
internal class ContractCache(
    private val logger: KLogger,
    private val consequence: String,
) {
    /**
     * Plain HashMap without locking, so one instance must not be shared across threads.
     */
    private val contracts = HashMap<String, Contract?>()

    /**
     * The parsed [Contract] for [symbol] (cached). Unreadable symbols yield null; that result is cached too.
     */
    fun contract(symbol: String): Contract? {
        // containsKey is needed because a cached null (unreadable symbol) must not trigger another
        // parse and repeated warning.
        if (contracts.containsKey(symbol)) return contracts[symbol]
        val contract = try {
            Contract.fromSymbol(symbol)
        } catch (e: Exception) {
            // Any Exception from parsing is logged once per symbol and turned into null rather
            // than rethrown.
            logger.warn { "Symbol '$symbol' ist nicht als Kontrakt lesbar – $consequence (${e.message})" }
            null
        }
        contracts[symbol] = contract
        return contract
    }

    /** Whether [symbol] parses to a [Stock]. */
    fun isStock(symbol: String): Boolean = contract(symbol) is Stock

    /** The [Contract.symbol] key – or the raw [symbol] when it's unreadable. */
    fun symbolKey(symbol: String): String = contract(symbol)?.symbol ?: symbol

    /**
     * Options take the currency of their underlying; any other contract type, or an unreadable
     * symbol, yields null.
     */
    fun contractCurrency(symbol: String): String? = when (val c = contract(symbol)) {
        is Underlying -> c.currency
        is Option -> c.underlying.currency
        is Future -> c.currency
        is Cfd -> c.currency
        else -> null
    }
}
