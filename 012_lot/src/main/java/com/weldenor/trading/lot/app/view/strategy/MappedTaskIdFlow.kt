package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow wrapper: each collect call starts a fresh upstream collection, so nothing is shared
 * between collectors.
 */
internal class MappedTaskIdFlow(
    private val upstream: Flow<TaskId>,
) : Flow<TaskId> {
    // Each upstream element is mapped by the wrapping collector before reaching the downstream one.
    override suspend fun collect(collector: FlowCollector<TaskId>) {
        // Suspends until upstream completes.
        upstream.collect(MappedTaskIdCollector(collector = collector))
    }
}
