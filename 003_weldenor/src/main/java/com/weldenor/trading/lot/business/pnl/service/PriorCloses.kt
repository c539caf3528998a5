package com.weldenor.trading.lot.business.pnl.service

import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * A [today]-keyed cache of prior closes per symbol, filled through [lookup].
 *
 * Missing-symbol loads are negative-cached but retried after [RETRY_MISSING], so a lookup that
 * could not answer earlier gets asked again instead of staying empty until the day rolls.
 */
class PriorCloses(
    private val lookup: PriorCloseLookup,
    private val now: () -> Instant,
) {
    private class Entry(
        val value: PriorClose?,
        val loadedAt: Instant,
    )

    /**
     * Keyed by symbol and day, so the same symbol on a new day is a separate miss.
     */
    private val entries = ConcurrentHashMap<Pair<String, LocalDate>, Entry>()

    /** The cached prior close for [symbol] relative to [today]; a miss consults [lookup] and caches. */
    fun get(
        symbol: String,
        today: LocalDate,
    ): PriorClose? {
        val key = symbol to today
        val cached = entries[key]
        /**
         * A found value is kept for the whole day; a null is served only while younger than
         * RETRY_MISSING, then the lookup is asked again.
         */
        if (cached != null && (cached.value != null || now() - cached.loadedAt < RETRY_MISSING)) {
            return cached.value
        }
        /**
         * Two threads missing the same key may both call the lookup; the later put wins.
         */
        val value = lookup.priorClose(symbol, today)
        entries[key] = Entry(value, now())
        return value
    }

    /**
     * Warms the cache for [symbols] at [today] and prunes other days' entries, so a day roll
     * never serves yesterday's closes. Negative entries past the retry interval re-ask the lookup.
     */
    fun prefetch(
        symbols: Collection<String>,
        today: LocalDate,
    ) {
        // Pruning before warming means a day roll drops every earlier day's entries, so they never
        // outlive the date they were keyed by.
        entries.keys.removeIf { it.second != today }
        symbols.forEach { get(it, today) }
    }

    companion object {
        /** How long a missing (negative) cache entry is trusted before the lookup is re-asked. */
        val RETRY_MISSING = 1.minutes
    }
}
