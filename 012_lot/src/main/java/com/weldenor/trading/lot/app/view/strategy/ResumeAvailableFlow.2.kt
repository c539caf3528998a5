/*
 * Maps each upstream SpxIronCondorState to its resumeAvailable flag, emitting one Boolean per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumeAvailableFlow(
    private val source: Flow<SpxIronCondorState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated identical flags are emitted again rather than deduplicated.
        source.collect { state ->
            collector.emit(state.resumeAvailable)
        }
    }
}
