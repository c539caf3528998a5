/*
 * Computes period-to-date P&L results as flows, rerunning the work when data revisions, the
 * display currency or the New York calendar day change. A coroutine started at construction feeds
 * a shared revision state. Each results flow combines that state with the currency and a midnight
 * ticker, drops ticks whose revisions don't touch the currently selected symbols, debounces them
 * and hands them to periodResults on the configured dispatcher. Boundary values go in a cache
 * keyed by query, period start, currency and data version, with a mutex beside it.
 */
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
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import kotlin.jvm.internal.Ref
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
    internal val book: OpenPositionBook,
    internal val loader: (PnlQuery) -> LotSelection = LotRepository::lots,
    internal val fx: FxLookup = FxLookup.default,
    internal val snapshots: (String, Instant, Instant) -> List<PriceSnapshotDB> = BoundarySnapshotsLookup(PriceSnapshots),
    events: Flow<Event> = EventManager.events.expandCombinedEvents(),
    internal val now: () -> Instant = { Clock.System.now() },
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val priorClose: PriorCloseLookup = PriorCloseLookup.default,
    internal val reportError: (String, Throwable) -> Unit = { message, error -> logger.error(error) { message } },
) {
    // Revision counters: one global counter, one counter per symbol and a sequence number; a
    // symbol missing from the map counts as revision 0.
    internal data class Revisions(
        val sequence: Long = 0, val global: Long = 0, val symbols: Map<String, Long> = emptyMap(),
    ) {
        /**
         * For example, symbols {A=3} and keys {A, B} give DataVersion(global, {A=3, B=0}), so a
         * symbol never seen and one at revision 0 compare equal.
         */
        fun forSymbols(keys: Set<String>): DataVersion = DataVersion(global, keys.associateWith { symbols[it] ?: 0L })

        /** Whether [version] still holds: same global revision and unchanged revisions of its symbols. */
        fun matches(version: DataVersion): Boolean = forSymbols(version.symbols.keys) == version
    }

    // The revisions a computed value depends on; two equal versions mean no relevant data changed
    // between them.
    internal data class DataVersion(val global: Long, val symbols: Map<String, Long>)

    // Because the version is part of the key, a lookup made under newer revisions never matches an
    // entry computed under older ones.
    internal data class Key(val query: PnlQuery, val start: Instant, val currency: String, val version: DataVersion)

    internal val revision = MutableStateFlow(Revisions())
    // LinkedHashMap is not synchronized, which is why cacheMutex sits beside it.
    internal val cache = LinkedHashMap<Key, Map<Uuid, EquityCurveEngine.BoundaryValue>>()
    internal val cacheMutex = Mutex()

    init {
        /**
         * UNDISPATCHED runs trackRevisions on the constructing thread up to its first suspension,
         * so revision tracking begins before the constructor returns rather than when the scope's
         * dispatcher gets to it.
         */
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            trackRevisions(this@PeriodPnlEngine, events)
        }
    }

    // last and failures are created per collection of this flow, so each collector has its own
    // retry state, and that state outlives pipeline restarts made by retryWhen.
    fun results(query: PnlQuery, period: PnlPeriod, currency: StateFlow<String>): Flow<PeriodPnlResult> = flow {
        val last = Ref.ObjectRef<PeriodPnlResult?>()
        val failures = Ref.IntRef()
        pipeline(query, period, currency)
            .retryWhen { cause, attempt -> retryDecision(failures, this@PeriodPnlEngine, query, period, last, cause, attempt) }
            .collect(ResultsCollector(last, failures, this))
    }

    // symbols is handed to periodResults and read by the distinct check. While it is empty,
    // forSymbols compares only the global revision, so per-symbol changes are ignored and the
    // sequence number is never compared.
    private fun pipeline(query: PnlQuery, period: PnlPeriod, currency: StateFlow<String>): Flow<PeriodPnlResult> {
        val symbols = MutableStateFlow<Set<String>>(emptySet())
        // The debounce lambda flips first, so only the first value passes without delay and later
        // values wait 50 ms for quiet.
        var first = true
        // combine waits for one value from each source; revision and currency are StateFlows and
        // days() emits at once, so the first value is immediate.
        return combine(revision, currency, days()) { revision, currency, _ ->
            pipelineStep(this, period, revision, currency)
        }.distinctUntilChanged { a, b ->
            // Revision changes only matter for the symbols of the current selection
            a.second == b.second && a.third == b.third &&
                a.first.forSymbols(symbols.value) == b.first.forSymbols(symbols.value)
        }.debounce { if (first) 0L.also { first = false } else 50L }
            .periodResults(this, query, symbols)
            .flowOn(dispatcher)
    }

    // Emits once at start and then once at each New York midnight.
    private fun days(): Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            // For example, at 23:59:30 New York time the delay is 30 seconds.
            delay(nextDailyRun(now(), LocalTime(0, 0), newYorkTimezone) - now())
        }
    }

    companion object {
        internal val logger = KotlinLogging.logger {}

        /**
         * Keeps trades that have a lot entered at or before asOf and still open at the period
         * start (exit null or not before start). With start 10:00, a lot exited at 09:59 is
         * dropped and one exited at 10:00 is kept; a null start keeps every lot entered by asOf.
         */
        internal fun select(all: LotSelection, bounds: PnlPeriodBounds, asOf: Instant): LotSelection {
            val start = bounds.start
            // For an open lot the let yields null, and null != false is true, so the lot passes.
            val lots = all.lotsByTrade.filterValues { lots ->
                lots.any { lot -> lot.entryTimestamp <= asOf && (start == null || lot.exitTimestamp?.let { it >= start } != false) }
            }
            // trades is cut to the same keys, so a trade with no surviving lots leaves both maps.
            return LotSelection(all.query, all.trades.filterKeys { it in lots }, lots)
        }
    }
}
