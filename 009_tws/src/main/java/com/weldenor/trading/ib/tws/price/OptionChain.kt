/*
 * Holds options of one right and one expiration, sorted by strike, and answers neighbor and
 * nearest-strike queries on that order. The constructor rejects mixed rights, mixed expirations
 * and duplicate strikes, so lookups work on a strictly ascending strike list.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import kotlinx.datetime.LocalDate

/**
 * Immutable container for a single option chain.
 * Built atomically - either fully successful or completely fails.
 */
class OptionChain(options: List<Option>) {

    val options: List<Option> = options.sortedBy { it.strike }
    /**
     * An empty list fails here with IllegalArgumentException before the init checks run, so the
     * following first() cannot fail.
     */
    val right: Right = options.firstOrNull()?.right ?: throw IllegalArgumentException("Optionskette darf nicht leer sein")
    val expiration: LocalDate = options.first().expiration

    init {
        require(options.all { it.right == right }) { "all options must be of the same right" }
        require(options.all { it.expiration == expiration }) { "all options must be of the same expiration" }
        require(options.distinctBy { it.strike }.size == options.size) { "Optionchain darf keine doppelten Strikes enthalten" }
    }

    /**
     * The lookup is by equality, so an option not in the chain yields null.
     */
    fun getAbove(option: Option): Option? {
        val idx = options.indexOf(option)
        return if (idx != -1 && idx != options.lastIndex) options[idx + 1] else null
    }

    fun getBelow(option: Option): Option? {
        val idx = options.indexOf(option)
        return if (idx > 0) options[idx - 1] else null
    }

    fun areNeighbors(optionA: Option?, optionB: Option?): Boolean {
        return when {
            optionA == null || optionB == null -> false
            optionA == getBelow(optionB) -> true
            optionB == getBelow(optionA) -> true
            else -> false
        }
    }

    override fun toString(): String = "OptionChain(right=$right, expiration=$expiration, options=${options.size})"

    /**
     * Ties go to the lower strike. For strikes 100 and 105 and a query of 102.5, both differ by
     * 2.5, and minBy keeps the first, which is 100.
     */
    fun nearestStrike(strike: XBigNum): Option {
        return options.minBy { it.strike.minus(strike).abs() }
    }
}
