/*
 * Turns upstream IWMState values into Booleans that are true while no task is running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IWMViewIdleFlow(
    private val upstream: Flow<IWMState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream again through a new mapping collector; nothing is
        // cached between collections.
        upstream.collect(IWMViewIdleFlowCollector(collector))
    }
}
