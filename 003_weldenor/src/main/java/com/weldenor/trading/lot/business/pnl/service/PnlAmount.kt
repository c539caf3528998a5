/*
 * Adds and subtracts P&L amounts one field at a time, with a different rule for each field. The
 * trade value becomes null when either side is null or the two currencies conflict. The system
 * value becomes null when either side is null. The partial value is always combined, but an
 * IllegalStateException is thrown if its currencies differ. zero gives a neutral starting value
 * for sums.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.Money

/**
 * Ein P&L-Wert.
 * trade     — in der Tradewährung. Null bedeutet: nicht möglich (z. B. gemischte Währungen).
 * system    — exakte Umrechnung in die Systemwährung. Null wenn nicht verfügbar.
 * systemPartial — Best-Effort-Summe der verfügbaren system-Werte (für Anzeige wenn system=null).
 */
data class PnlAmount(
    val trade: Money?,
    val system: Money?,
    val systemPartial: Money
) {
    /**
     * A null on either side makes the result null, so 5 USD trade plus null trade gives null,
     * while systemPartial is still added.
     */
    operator fun plus(other: PnlAmount) = PnlAmount(
        trade = combineTrade(trade, other.trade) { a, b -> a + b },
        system = combineSystem(system, other.system) { a, b -> a + b },
        systemPartial = Money(
            systemPartial.value + other.systemPartial.value,
            sameCurrency(systemPartial, other.systemPartial)
        )
    )

    operator fun minus(other: PnlAmount) = PnlAmount(
        trade = combineTrade(trade, other.trade) { a, b -> a - b },
        system = combineSystem(system, other.system) { a, b -> a - b },
        systemPartial = Money(
            systemPartial.value - other.systemPartial.value,
            sameCurrency(systemPartial, other.systemPartial)
        )
    )

    /**
     * Bester verfügbarer Wert für System-Anzeige.
     * Liefert den exakten system-Wert; fehlt dieser, die Partial-Summe,
     * sofern partialAllowed gesetzt ist.
     */
    fun displaySystem(partialAllowed: Boolean = true): XBigNum? =
        system?.value ?: systemPartial.value.takeIf { partialAllowed }

    companion object {
        /**
         * tradeCurrency defaults to null, so a running sum takes the trade currency of the first
         * amount added to it.
         */
        fun zero(systemCurrency: String, tradeCurrency: String? = null) = PnlAmount(
            trade = Money(XBigNum.ZERO, tradeCurrency),
            system = Money(XBigNum.ZERO, systemCurrency),
            systemPartial = Money(XBigNum.ZERO, systemCurrency)
        )

        private fun combineTrade(a: Money?, b: Money?, op: (XBigNum, XBigNum) -> XBigNum): Money? {
            if (a == null || b == null) return null
            // A null currency matches anything, so 10 (null) plus 3 USD gives 13 USD, while USD
            // with EUR returns null.
            val cur = when {
                a.currency == null -> b.currency
                b.currency == null -> a.currency
                a.currency == b.currency -> a.currency
                else -> return null
            }
            return Money(op(a.value, b.value), cur)
        }

        private fun combineSystem(a: Money?, b: Money?, op: (XBigNum, XBigNum) -> XBigNum): Money? {
            if (a == null || b == null) return null
            return Money(op(a.value, b.value), sameCurrency(a, b))
        }

        /**
         * The check throws on a mismatch, but two null currencies pass.
         */
        private fun sameCurrency(a: Money, b: Money): String? {
            check(a.currency == b.currency) { "Systemwährungen passen nicht zusammen: ${a.currency} vs. ${b.currency}" }
            return a.currency
        }
    }
}
