/*
 * Turns a view-state flow into a Boolean flow that is true only when time-based trading is
 * available and the task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClosingPutTimeBasedAvailableFlow(private val flow: Flow<ZeroDTEClosingPutViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream value yields exactly one Boolean, and repeated equal values are not
        // filtered out.
        flow.collect(ClosingPutTimeBasedAvailableCollector(collector))
    }
}
