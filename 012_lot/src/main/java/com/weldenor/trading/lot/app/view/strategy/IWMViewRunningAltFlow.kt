/*
 * Exposes an upstream IWMState flow as a Boolean flow that is true while a task is running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IWMViewRunningAltFlow(
    private val upstream: Flow<IWMState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream exceptions and repeated equal values pass straight through, since nothing here
        // catches, buffers or deduplicates.
        upstream.collect(IWMViewRunningAltFlowCollector(collector))
    }
}
