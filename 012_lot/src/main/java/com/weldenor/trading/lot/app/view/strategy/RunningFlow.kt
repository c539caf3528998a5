/*
 * Exposes the running flag of each state as a Boolean flow, collecting upstream only when itself
 * collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Read state from [EgsState.running]. **/
class RunningFlow(private val upstream: Flow<EgsState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RunningFlowCollector(collector))
    }
}
