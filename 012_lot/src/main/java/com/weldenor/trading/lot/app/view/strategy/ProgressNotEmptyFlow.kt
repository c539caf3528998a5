/*
 * Derives a Boolean flow from an OptionOmegaState flow. Each collect passes every upstream state
 * through ProgressNotEmptyCollector, and repeated equal results are emitted again.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressNotEmptyFlow(private val upstream: Flow<OptionOmegaState>) : Flow<Boolean> {
    public override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ProgressNotEmptyCollector(collector))
    }
}
