/*
 * Presents the source state flow as a Boolean flow of each state's running value, computed only
 * while collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningFlow(private val source: Flow<SpxIronCondorState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RunningFlowCollector(collector))
    }
}
