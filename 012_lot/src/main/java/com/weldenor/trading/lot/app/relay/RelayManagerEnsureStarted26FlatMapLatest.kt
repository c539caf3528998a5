package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

/**
 * Builds the PnL stream for one day; the currency flow is passed through so results follow
 * currency changes.
 */
class RelayManagerEnsureStarted26FlatMapLatest(
    private val currencyFlow: StateFlow<String>,
) : suspend (FlowCollector<RelayManager.RelayPnl>, LocalDate) -> Unit {

    override suspend operator fun invoke(collector: FlowCollector<RelayManager.RelayPnl>, day: LocalDate) {
        // Success values are tagged with the day they were queried for; failures pass through
        // unchanged.
        collector.emitAll(
            PnlService
                .resultFlow(PnlQuery(day = day), currencyFlow)
                .map { result -> result.mapSuccess { RelayManager.RelayPnl(day, it) } },
        )
    }
}
