package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of [ZeroDTEOpeningPutIWMState] to its `running` flag.
 */
class RunningFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of the source, so the flow is cold like its
        // source.
        source.collect(RunningFlowCollector(collector))
    }
}
