/*
 * Turns a closing-put view-state flow into a Boolean flow of its running flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClosingPutRunningFlow(private val flow: Flow<ZeroDTEClosingPutViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of the upstream flow and wraps the downstream
        // collector.
        flow.collect(ClosingPutRunningCollector(collector))
    }
}
