/*
 * Presents a state flow as a Boolean flow that is true when no task runs; each collect calls
 * upstream.collect anew.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotTaskRunningFlow(
    private val upstream: Flow<SpxIronCondorState>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NotTaskRunningCollector(collector))
    }
}
