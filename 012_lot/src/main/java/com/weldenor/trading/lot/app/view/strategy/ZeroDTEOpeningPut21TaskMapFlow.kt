/*
 * Turns a flow of task snapshot lists into a flow of the live task id by wrapping each collector,
 * and each new collector starts a fresh upstream collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21TaskMapFlow(
    private val upstream: Flow<List<TaskSnapshot>>,
) : Flow<TaskId?> {
    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        upstream.collect(ZeroDTEOpeningPut21TaskMapCollector(collector))
    }
}
