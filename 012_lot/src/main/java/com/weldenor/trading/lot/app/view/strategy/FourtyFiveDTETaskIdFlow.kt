/*
 * Turns a flow of task snapshot lists into a flow of the first unfinished 45 DTE task id, or null;
 * each collect subscribes to the source again.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTETaskIdFlow(
    private val source: Flow<List<TaskSnapshot>>,
) : Flow<TaskId?> {
    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        source.collect(FourtyFiveDTEMapCollector(collector))
    }
}
