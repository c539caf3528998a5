package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.LotSelection
import com.weldenor.trading.lot.business.pnl.service.OpenPositionBook
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PriorCloseLookup
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveEngine
import com.weldenor.trading.lot.business.task.nextDailyRun
import com.weldenor.trading.lot.common.event.Event
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.GlobalEvent
import com.weldenor.trading.lot.common.event.MarketDataEvent
import com.weldenor.trading.lot.common.event.PriceEvent
import com.weldenor.trading.lot.common.event.TradeEvent
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalTime
import mu.KotlinLogging

/*
 * Period-to-date P&L per query. Boundary values are cached per query, period start, currency and
 * data revision; recomputation is driven by events, the display currency and New York day changes.
 */
class PeriodPnlEngine(
    scope: CoroutineScope,
    private val book: OpenPositionBook,
    private val loader: (PnlQuery) -> LotSelection = LotRepository::load,
    private val fx: FxLookup = FxLookup.default,
    private val snapshots: (String, Instant, Instant) -> List<PriceSnapshotDB> = PriceSnapshots::load,
    events: Flow<Event> = EventManager.events.expandCombinedEvents(),
    private val now: () -> Instant = { Clock.System.now() },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val priorClose: PriorCloseLookup = PriorCloseLookup.default,
    private val reportError: (String, Throwable) -> Unit = { message, error -> logger.error(error) { message } },
) {
    private data class Revisions(
        val sequence: Long = 0, val global: Long = 0, val symbols: Map<String, Long> = emptyMap(),
    ) {
        fun forSymbols(keys: Set<String>): DataVersion = DataVersion(global, keys.associateWith { symbols[it] ?: 0L })
    }

    private data class DataVersion(val global: Long, val symbols: Map<String, Long>)

    private data class Key(val query: PnlQuery, val start: Instant, val currency: String, val revision: DataVersion)

    private val revision = MutableStateFlow(Revisions())
    private val cache = LinkedHashMap<Key, Map<Uuid, EquityCurveEngine.BoundaryValue>>()
    private val cacheMutex = Mutex()

    init {
        /**
         * Started undispatched so the collector subscribes before the constructor returns and
         * events emitted right after construction are not missed.
         */
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            events.collect { event ->
                when (event) {
                    is TradeEvent -> revision.update {
                        // Trade events change only the sequence, which no cache key or trigger
                        // comparison reads, so they alone never invalidate cached boundary values.
                        it.copy(sequence = it.sequence + 1)
                    }

                    is MarketDataEvent -> revision.update {
                        // Market data events carry their own per-symbol revisions, which replace
                        // the stored ones instead of incrementing them.
                        val updated = event.symbols.associate { s -> s.symbol to s.revision }
                        it.copy(sequence = it.sequence + 1, symbols = it.symbols + updated)
                    }

                    is PriceEvent -> {
                        val symbols = event.prices.mapTo(mutableSetOf()) { it.symbol }
                        // An event with no prices changes no symbol, so it is dropped without
                        // advancing the sequence or waking any pipeline.
                        if (symbols.isEmpty()) return@collect
                        revision.update {
                            // Price events carry no revision, so each listed symbol's counter is
                            // bumped locally; a symbol never seen before goes from 0 to 1.
                            val updated = symbols.associateWith { s -> (it.symbols[s] ?: 0L) + 1 }
                            it.copy(sequence = it.sequence + 1, symbols = it.symbols + updated)
                        }
                    }

                    is GlobalEvent -> revision.update {
                        it.copy(sequence = it.sequence + 1, global = it.global + 1)
                    }

                    else -> Unit
                }
            }
        }
    }

    fun results(query: PnlQuery, period: PnlPeriod, currency: StateFlow<String>): Flow<PeriodPnlResult> = flow {
        var last: PeriodPnlResult? = null
        var failures = 0
        pipeline(query, period, currency).retryWhen { error, attempt ->
            if (error is CancellationException) return@retryWhen false
            failures++
            reportError("${period.name} P&L computation failed for $query", error)
            val result = last
            // After a failure the last good values are re-emitted with the error attached, so
            // consumers keep showing numbers while the failure is visible.
            if (result != null) emit(result.copy(result = Result.failure(error)))
            // Backoff grows linearly with consecutive failures, e.g. 1 s, 2 s, 3 s; any successful
            // result resets the count to zero.
            val delayMs = 1_000L * failures
            logger.info { "Retrying lot value computation in ${delayMs}ms (attempt $attempt)" }
            delay(delayMs)
            true
        }.collect { result ->
            last = result
            failures = 0
            emit(result)
        }
    }

    private fun pipeline(query: PnlQuery, period: PnlPeriod, currency: StateFlow<String>): Flow<PeriodPnlResult> = flow {
        val symbols = MutableStateFlow<Set<String>?>(null)
        var first = true
        val triggers = combine(revision, currency, days()) { revision, currency, _ ->
            val ranges = when (period) {
                // The boolean selects whether prior-close prices are used as start reference; only
                // the two past-day periods use them.
                PnlPeriod.Today -> false to TodayRange.bounds(now())
                PnlPeriod.WeekToDate -> false to WeekToDateRange.bounds(now())
                PnlPeriod.TwoDaysAgo -> true to TwoDaysAgoRange.bounds(now())
                PnlPeriod.Yesterday -> true to YesterdayRange.bounds(now())
            }
            Triple(revision, currency, ranges)
        }.distinctUntilChanged { a, b ->
            // Revision changes only matter for the symbols of the current selection
            a.second == b.second && a.third == b.third &&
                symbols.value?.let { a.first.forSymbols(it) == b.first.forSymbols(it) } == true
        }.debounce { if (first) 0L.also { first = false } else 50L }
        // flatMapLatest cancels an in-flight computation when a newer trigger arrives, so only the
        // latest revision, currency and range produce a result.
        emitAll(triggers.flatMapLatest { (revision, currency, ranges) ->
            val (usePriorClose, bounds) = ranges
            flow {
                while (true) {
                    val startedBook = book.revision()
                    val result = runCatching {
                        val lots = select(loader(query), bounds, now())
                        val lotSymbols = lots.lotsByTrade.values.flatten().mapTo(mutableSetOf()) { it.symbol }
                        // Publishing the selection's symbols lets the trigger filter above ignore
                        // revisions for unrelated symbols; until the first pass sets it, the
                        // comparison is false and every trigger passes through.
                        symbols.value = lotSymbols
                        // An open start bound is keyed as DISTANT_PAST so unbounded periods still
                        // form a stable key; the data version covers only the selection's own
                        // symbols, so price events for other symbols keep the entry valid.
                        val key = Key(query, bounds.start ?: Instant.DISTANT_PAST, currency, revision.forSymbols(lotSymbols))
                        val boundaries = "P&L between ${bounds.start} and ${bounds.end}"
                        val cached = cacheMutex.withLock { cache[key] }
                        if (cached == null) logger.info { "$boundaries does not have cached lot values" }
                        val aggregate = PeriodPnl.aggregate(
                            lots = lots,
                            query = query,
                            bounds = bounds,
                            book = book,
                            fx = fx,
                            loadSnapshots = snapshots,
                            priorClose = priorClose,
                            valuationTime = now(),
                            currency = currency,
                            includeStartPrice = usePriorClose,
                            startReferencePrices = cached,
                        )
                        if (cached == null) {
                            cacheMutex.withLock {
                                // The cache is written only if the open-position book is unchanged
                                // since this pass started, so values computed against a book that
                                // moved mid-computation are never stored for reuse.
                                if (book.revision() == startedBook) {
                                    // Older revisions of this query and currency are never looked up again
                                    cache.keys.removeAll { it.query == key.query && it.currency == key.currency }
                                    cache[key] = aggregate.lotValues
                                } else logger.info { "$boundaries lot value cache was not updated because open positions changed" }
                            }
                        }
                        aggregate
                    }
                    // A failure while open positions changed is retried with the new book state
                    if (result.isSuccess || book.revision() == startedBook) {
                        emit(result.getOrThrow())
                        return@flow
                    }
                }
            }
        })
    }.flowOn(dispatcher)

    private fun days(): Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            // Waits until the next New York midnight, then emits so the combine recomputes period
            // bounds for the new day.
            delay(nextDailyRun(now(), LocalTime(0, 0), newYorkTimezone) - now())
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * Keeps a trade if any of its lots was entered by asOf and was still open at the period
         * start or closed on or after it; with no start, every entered lot counts.
         */
        internal fun select(all: LotSelection, bounds: PnlPeriodBounds, asOf: Instant): LotSelection {
            val start = bounds.start
            val lots = all.lotsByTrade.filterValues { lots ->
                lots.any { lot -> lot.entryTimestamp <= asOf && (start == null || lot.exitTimestamp?.let { it >= start } != false) }
            }
            // Trades are filtered to the kept trade ids so both maps describe the same set.
            return LotSelection(all.query, all.trades.filterKeys { it in lots }, lots)
        }
    }
}
