package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits the running state of the FourtyFiveDTE.
 */
class FourtyFiveDTERunningFlow(private val source: Flow<FourtyFiveDTEState>) : Flow<Boolean> {

    /**
     * Each collection collects the source anew, so every collector gets its own independent
     * upstream subscription.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated equal values are passed through unchanged, with no distinct-until-changed
        // filtering.
        source.collect { state ->
            collector.emit(state.running)
        }
    }
}
