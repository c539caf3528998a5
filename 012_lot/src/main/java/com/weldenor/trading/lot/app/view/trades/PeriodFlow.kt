/*
 * Narrows a flow of pane states to their filter periods; each collect call collects the source
 * flow again.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeriodFlow(
    private val flow: Flow<TradesPaneState>
) : Flow<TradesPeriod> {
    override suspend fun collect(collector: FlowCollector<TradesPeriod>) {
        flow.collect(PeriodCollector(collector))
    }
}
