/*
 * Turns a stream of entry states into flags that are true only when carbon is set and no strategy
 * is chosen.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonWithoutStrategyFlow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect collects the source again, and repeated equal flags are emitted again.
        source.collect { state ->
            collector.emit(state.carbon && state.strategy == null)
        }
    }
}
