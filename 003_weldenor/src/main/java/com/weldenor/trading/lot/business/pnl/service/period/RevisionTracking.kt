package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.event.PriceSnapshotsChangedEvent
import com.weldenor.trading.lot.business.pnl.lots.ContractCache
import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update

/**
 * Erhöht die Revision der Engine für jedes Event, das Perioden-Kennzahlen invalidiert. Kursänderungen setzen dabei zusätzlich die
 * Revisionen der betroffenen Symbole (Rohsymbol und Symbolschlüssel) auf die neue Folgenummer.
 */
internal suspend fun trackRevisions(engine: PeriodPnlEngine, events: Flow<Event>) {
    // One cache serves the whole collection, so symbol key lookups are reused across events.
    val contracts = ContractCache(PeriodPnlEngine.logger, "Statistik-Invalidierung verwendet Rohsymbol")
    events.filter { invalidatesPeriodPnl(it) }.collect { event ->
        engine.revision.update { rev ->
            val next = rev.sequence + 1
            if (event !is PriceSnapshotsChangedEvent) {
                // Any other invalidating event moves both revision fields to the new sequence
                // number, leaving symbol revisions untouched.
                return@update rev.copy(next, next)
            }
            // Each changed symbol is recorded both raw and under its symbol key, so entries keyed
            // either way see the new revision.
            val symbols = event.symbols.flatMap { symbol -> listOf(symbol, contracts.symbolKey(symbol)) }
            rev.copy(sequence = next, symbols = rev.symbols + symbols.associateWith { next })
        }
    }
}
