package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import kotlinx.datetime.LocalDate

/**
 * Lookup for a listing's prior close, injectable so it can be replaced without a database.
 */
fun interface PriorCloseLookup {

    /** The prior close for [symbol] relative to [today], or null. */
    fun priorClose(symbol: String, today: LocalDate): PriorClose?

    companion object {
        /** The stored price snapshots; null when the snapshot, its price or its date is missing. */
        val default: PriorCloseLookup = PriorCloseLookup { symbol, today ->
            val row = PriceSnapshots.priorCloseSnapshot(symbol, today) ?: return@PriorCloseLookup null
            // A snapshot missing either its price or its date counts as no prior close at all; a
            // partial PriorClose is never built.
            PriorClose(price = row.getPrice() ?: return@PriorCloseLookup null, day = row.getDate() ?: return@PriorCloseLookup null)
        }

        /** Lookup backed by a fixed map, ignoring the date. */
        fun fixed(closes: Map<String, PriorClose>): PriorCloseLookup = PriorCloseLookup { symbol, _ ->
            closes[symbol]
        }
    }
}
