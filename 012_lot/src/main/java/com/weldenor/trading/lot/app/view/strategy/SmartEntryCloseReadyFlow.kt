/*
 * Emits true per upstream state only when a close row is selected, the target is present and
 * closeSessionOk is false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryCloseReadyFlow(
    private val upstream: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A selected row with closeSessionOk true yields false.
        upstream.collect { state ->
            collector.emit(
                state.closeRowSelected && !state.closeTargetMissing && !state.closeSessionOk
            )
        }
    }
}
