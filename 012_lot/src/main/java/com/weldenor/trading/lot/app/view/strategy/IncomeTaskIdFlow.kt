/*
 * Exposes an untyped flow as a Flow of TaskId by wrapping each downstream collector in
 * IncomeTaskIdCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTaskIdFlow(private val source: Flow<*>) : Flow<TaskId> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<TaskId>) {
        // The cast lets the wrapper take whatever values the untyped source emits.
        source.collect(IncomeTaskIdCollector(collector) as FlowCollector<Any?>)
    }
}
