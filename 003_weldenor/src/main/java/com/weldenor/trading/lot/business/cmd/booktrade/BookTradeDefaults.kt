package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB

/**
 * Resolves a symbol string into a Contract and surfaces its multiplier and currency. Existing executions
 * of the same contract take precedence for the multiplier and serve as a fallback for the currency.
 */
object BookTradeDefaults {

    /** Contract for the given symbol text, or null when the text does not resolve to a supported contract. */
    fun contractOf(symbol: String): Contract? {
        val s = symbol.trim()
        // A blank or whitespace-only symbol resolves to nothing without attempting a parse.
        if (s.isEmpty()) return null
        return try {
            Contract.fromSymbol(s)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Multiplier for the given Symbol/Contract, or null when it cannot be determined (the symbol does not
     * resolve to a contract, or no existing execution supplies one and the contract type has no default).
     */
    fun multiplierOf(symbol: String): XBigNum? {
        val contract = contractOf(symbol) ?: return null
        // A multiplier recorded on an earlier execution of the same contract wins over the type
        // default.
        fromExistingExecutions(contract)?.let { return it.multiplier }
        return when (contract) {
            is Stock, is Cfd -> XBigNum.ONE
            // Options default to 100 units of the underlying, except options on futures.
            is Option -> if (contract.underlying is Future) null else 100.toXBigNum()
            is Future -> null
            is Underlying -> XBigNum.ONE
            else -> null
        }
    }

    /**
     * Currency for the given Symbol/Contract, or null when it cannot be determined (the symbol does not
     * resolve to a contract and no existing execution can supply it).
     */
    fun currencyOf(symbol: String): String? {
        val contract = contractOf(symbol) ?: return null
        return when (contract) {
            is Underlying -> contract.currency
            // Options take the underlying's currency.
            is Option -> contract.underlying.currency
            is Future -> contract.currency
            is Cfd -> contract.currency
            else -> null
        }?.let { return it }
        // The contract's own currency wins; an execution is consulted only when that yields null.
        return fromExistingExecutions(contract)?.getCurrency()
    }

    /**
     * Finds the latest existing execution whose Contract has the same symbol. First tries the exact
     * symbol; if it is absent, scopes the case-insensitive prefix scan to the root token before comparing
     * the parsed Contract's symbol exactly.
     */
    private fun fromExistingExecutions(contract: Contract): ExecutionDB? {
        // Exact symbol match first, newest execution only, to avoid the broader scan.
        QExecutionDB()
            .symbol.eq(contract.symbol)
            .orderBy().timestamp.desc()
            .setMaxRows(1)
            .findOne()
            ?.let { return it }

        // Fallback scan: a case-insensitive prefix match on the first space-separated token,
        // newest first, then kept only where the re-parsed contract symbol matches exactly.
        return QExecutionDB()
            .symbol.istartsWith(contract.symbol.substringBefore(' '))
            .orderBy().timestamp.desc()
            .findList()
            .firstOrNull { contractOf(it.getSymbol())?.symbol == contract.symbol }
    }
}
