/*
 * Maps each upstream VannaViewState to its piPeriod, nulls included, by collecting upstream
 * through a PiPeriodMapFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PiPeriodMapFlow(
    private val upstream: Flow<VannaViewState>
) : Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(PiPeriodMapFlowCollector(collector))
    }
}
