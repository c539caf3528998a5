/*
 * Turns each upstream state into true only when a close row is selected and its target is missing.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryCloseMissingFlow(
    private val upstream: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // One emission per state, repeats included.
        upstream.collect { state ->
            collector.emit(state.closeRowSelected && state.closeTargetMissing)
        }
    }
}
