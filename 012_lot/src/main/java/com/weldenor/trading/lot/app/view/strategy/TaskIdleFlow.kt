package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * One-to-one transformer for converting a state flow to an idle flow.
 * 'idle' means no task running.
 */
class TaskIdleFlow(private val flow: Flow<ZeroDTEOpeningPut21State>): Flow<Boolean> {

    /**
     * Cold flow: each collector starts its own collection of the source, and every state yields
     * exactly one value, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {

        flow.collect { state ->

            collector.emit(!state.taskRunning)
        }
    }
}
