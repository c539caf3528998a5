/*
 * Holds five PnL amounts and adds them field by field; sum folds a sequence onto an all-zero
 * start, so empty input yields zeros.
 */
package com.weldenor.trading.lot.business.pnl.service

/**
 * Bundle of PnL amounts; [net] is realized minus commission plus unrealized.
 */
data class PnlFigures(
    val realized: PnlAmount,
    val unrealized: PnlAmount,
    val commission: PnlAmount,
    val settlement: PnlAmount,
    val daily: PnlAmount,
) {
    /**
     * Declared in the body, so it is left out of equals and toString and recomputed on each
     * access; e.g. realized 100, commission 5, unrealized -20 gives 75.
     */
    val net: PnlAmount get() = realized - commission + unrealized

    operator fun plus(other: PnlFigures): PnlFigures = PnlFigures(
        realized = realized + other.realized,
        unrealized = unrealized + other.unrealized,
        commission = commission + other.commission,
        settlement = settlement + other.settlement,
        daily = daily + other.daily,
    )

    companion object {
        // One shared zero amount fills all five fields; tradeCurrency defaults to null.
        fun zero(systemCurrency: String, tradeCurrency: String? = null): PnlFigures {
            val zero = PnlAmount.zero(systemCurrency, tradeCurrency)
            return PnlFigures(
                realized = zero,
                unrealized = zero,
                commission = zero,
                settlement = zero,
                daily = zero,
            )
        }

        fun sum(systemCurrency: String, figures: Iterable<PnlFigures>): PnlFigures =
            figures.fold(zero(systemCurrency)) { acc, f -> acc + f }
    }
}
