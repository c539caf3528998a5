/*
 * Derives a Boolean flow of running flags from a FourDTEState flow, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningFlow(private val source: Flow<FourDTEState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector, so separate collectors share no state here.
        source.collect(RunningCollector(collector))
    }
}
