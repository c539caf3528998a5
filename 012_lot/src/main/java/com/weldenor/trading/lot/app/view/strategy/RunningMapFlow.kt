/*
 * Projects each upstream view state to its running flag, one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningMapFlow(
    private val flow: Flow<OpeningStockViewState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated equal flags pass through unfiltered.
        flow.collect { data ->
            collector.emit(data.running)
        }
    }

}
