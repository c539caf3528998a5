/*
 * Turns the view state flow into a Boolean flow that is true while taskRunning is false, and every
 * collect call collects upstream separately.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningFlow(
    private val upstream: Flow<MMSViewState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            TaskNotRunningCollector(
                collector
            )
        )
    }
}
