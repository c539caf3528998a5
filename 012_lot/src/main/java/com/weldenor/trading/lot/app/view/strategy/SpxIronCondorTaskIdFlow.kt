/*
 * Adapts a flow of task snapshot lists into a flow of the unfinished iron condor task id, with one
 * emission per source list.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpxIronCondorTaskIdFlow(
    private val source: Flow<List<TaskSnapshot>>,
) : Flow<TaskId?> {
    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        // Each collect starts a new upstream collection and routes it through the id filter.
        source.collect(SpxIronCondorTaskIdCollector(collector))
    }
}
