/*
 * Supplies profit-and-loss results for a single day to a collector by querying PnlService with the
 * shared currency StateFlow.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

class RelayManagerEnsureStarted26FlatMapLatest(
    private val currencyFlow: StateFlow<String>,
) : suspend (FlowCollector<RelayManager.RelayPnl>, LocalDate) -> Unit {

    /**
     * emitAll suspends until the service flow completes or the caller is cancelled, so results for
     * this day keep arriving until then.
     */
    override suspend operator fun invoke(collector: FlowCollector<RelayManager.RelayPnl>, day: LocalDate) {
        // Each result is tagged with the day it was queried for.
        collector.emitAll(
            PnlService
                .resultFlow(PnlQuery(day = day), currencyFlow)
                .map { RelayManager.RelayPnl(day, it) },
        )
    }
}
