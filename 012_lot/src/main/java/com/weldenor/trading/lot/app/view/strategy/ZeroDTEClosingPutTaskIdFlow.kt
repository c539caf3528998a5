/*
 * Exposes an untyped source flow as a Flow of TaskId. Each collect call wraps the caller's
 * collector in TaskIdMapCollector and collects the source again.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutTaskIdFlow(
    private val source: Flow<Any>
) : Flow<TaskId> {
    override suspend fun collect(collector: FlowCollector<TaskId>) {
        source.collect(TaskIdMapCollector(collector))
    }
}
