/*
 * Turns each upstream MMSViewState into its taskRunning flag for whoever collects this flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow constructor(private val upstream: Flow<MMSViewState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Wraps the collector so upstream states arrive downstream as booleans.
        upstream.collect(TaskRunningFlowCollector(collector))
    }
}
