/*
 * Turns each source state into its running flag, giving a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningFlow(private val source: Flow<SpxIronCondorState>): Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts a new collection of the source for that collector.
        source.collect { collector.emit(it.running) }
    }

}
