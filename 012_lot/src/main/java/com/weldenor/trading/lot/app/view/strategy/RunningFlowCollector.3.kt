package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector half of the [RunningFlow]. Emits each state's `running` flag to the
 * [downstream] collector.
 */
class RunningFlowCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<ZeroDTEOpeningPutIWMState> {
    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        // Repeated equal flags are passed through; any deduplication is left to the consumer.
        downstream.emit(value.running)
    }
}
