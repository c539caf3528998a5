/*
 * Maps a FourtyFiveDTEState flow to its taskRunning flags, one per upstream state, in the same
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TaskRunningCollector(collector))
    }
}
