/*
 * Maps a flow of SpxIronCondorState values to a Boolean flow of each state's
 * ignorePreconditionAvailable flag by wrapping the downstream collector in Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IgnorePreconditionFlow(
    private val flow: Flow<SpxIronCondorState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector(collector))
    }

    class Collector<T>(
        private val unsafeFlow: FlowCollector<Boolean>
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // Emits one Boolean per upstream state, repeats included.
            unsafeFlow.emit((value as SpxIronCondorState).ignorePreconditionAvailable)
        }
    }
}
