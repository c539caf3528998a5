/*
 * Maps each upstream VannaViewState to its nullable smaPeriod by routing upstream collection
 * through a SmaPeriodMapFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriodMapFlow(
    private val upstream: Flow<VannaViewState>
) : Flow<Int?> {

    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(SmaPeriodMapFlowCollector(collector))
    }


}
