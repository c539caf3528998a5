/*
 * Maps each emitted form state to its taskRunning flag, emitting once per upstream value without
 * removing repeats.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MMSViewSpecialMap2(private val upstream: Flow<MMSViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            collector.emit(it.taskRunning)
        }
    }
}
