package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.ConversionManager

import kotlinx.datetime.LocalDate

/**
 * Currency-rate lookup for lot folding via [ConversionManager.getRateWithinDays].
 */
fun interface FxLookup {
    /**
     * Returns null when no rate is found; callers must handle that rather than assume a value.
     */
    fun rate(from: String, to: String, date: LocalDate): XBigNum?

    companion object {
        /** Maximum number of days searched for a rate. */
        const val MAX_FALLBACK_DAYS: Int = 7

        /** Default lookup via [ConversionManager]; identical currencies are always 1. */
        val default: FxLookup = FxLookup { from, to, date ->
            if (from == to) XBigNum.ONE else ConversionManager.getRateWithinDays(from, to, date, MAX_FALLBACK_DAYS)
        }

        /** Fixed rates per (from, to, date); identical currencies are always 1. */
        fun fixed(rates: Map<Triple<String, String, LocalDate>, XBigNum>): FxLookup = FxLookup { from, to, date ->
            if (from == to) XBigNum.ONE else rates[Triple(from, to, date)]
        }
    }
}
