/*
 * Streams period PnL views for one query, period and currency. Lots are loaded and narrowed to the
 * period, their symbols are published to the shared symbols state, and a revision version is fixed
 * for them. A pre-period baseline is read from the engine's mutex-guarded cache, or computed and
 * then cached. A PnlEngine scoped to the selection prepares results, which periodPnlView turns
 * into views; work stops, or output is dropped, once the live revision for those symbols no longer
 * equals that version.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.PnlEngine
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveEngine
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.sync.withLock

internal fun periodPnlFlow(
    engine: PeriodPnlEngine,
    query: PnlQuery,
    bounds: PnlPeriodBounds,
    symbols: MutableStateFlow<Set<String>>,
    rev: PeriodPnlEngine.Revisions,
    cur: String,
): Flow<PeriodPnlResult> = flow {
    val loaded = engine.loader(query)
    currentCoroutineContext().ensureActive()
    val selection = PeriodPnlEngine.select(loaded, bounds, engine.now())
    // Both each lot's symbol and its symbolKey form go into the set, so a revision bump recorded
    // under either name is seen.
    val selectedSymbols = selection.lots
        .flatMap { listOf(it.symbol, selection.symbolKey(it.symbol)) }
        .toSet()
    symbols.value = selectedSymbols
    // The version comes from the passed-in revisions while isCurrent reads the engine's live
    // revision, so a change after rev was captured ends the flow without emitting anything.
    val version = rev.forSymbols(selectedSymbols)
    fun isCurrent(): Boolean =
        engine.revision.value.forSymbols(selectedSymbols) == version
    if (!isCurrent()) return@flow
    val start = bounds.start
    val baseline = start?.let { day ->
        val key = PeriodPnlEngine.Key(query, day, cur, version)
        engine.cacheMutex.withLock { engine.cache[key] }
            ?: EquityCurveEngine.before(selection, cur, day, engine.fx, engine.snapshots)
                .also { value ->
                    currentCoroutineContext().ensureActive()
                    engine.cacheMutex.withLock {
                        engine.cache.keys
                            .removeAll { !engine.revision.value.matches(it.version) }
                        if (isCurrent() &&
                            value.size <= 100_000
                        ) {
                            engine.cache[key] = value
                        }
                        // Evict the oldest entries while the cache exceeds its key or total size limits.
                        while (engine.cache.size > 32 ||
                            (engine.cache.size > 1 &&
                                engine.cache.values.sumOf { it.size } >
                                100_000)
                        ) {
                            engine.cache.remove(engine.cache.keys.first())
                        }
                    }
                }
    }.orEmpty()
    if (!isCurrent()) return@flow
    val scoped = PnlEngine(
        engine.book,
        { selection },
        engine.fx,
        engine.priorClose,
        now = engine.now,
        ioDispatcher = engine.dispatcher,
    )
    // Carried across emissions, so each view is built with the closed stats of the view before it.
    var closedStats: PnlStats? = null
    emitAll(
        scoped.preparedResults(selection, cur).map { Result.success(it) }.mapNotNull { result ->
            if (!isCurrent()) return@mapNotNull null
            result.fold(
                onSuccess = { pnl ->
                    val view = periodPnlView(pnl, bounds, cur, rev, engine.fx, closedStats) { baseline }
                    closedStats = view.closedStats
                    Result.success(view)
                },
                onFailure = { error -> Result.failure(error) },
            )
        }.map { it.getOrThrow() },
    )
}
