package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector half of the [IgnorePreconditionFlow]. Emits each state's
 * `ignorePreconditionAvailable` flag to the [downstream] collector.
 */
class IgnorePreconditionFlowCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<ZeroDTEOpeningPutIWMState> {

    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        // Emits on every state, even when the flag is unchanged, so downstream receives
        // duplicates.
        downstream.emit(value.ignorePreconditionAvailable)
    }

}
