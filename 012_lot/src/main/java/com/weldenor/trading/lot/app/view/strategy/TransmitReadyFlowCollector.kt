package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitReadyFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SpxIronCondorState> {
    /**
     * Inverted, so downstream receives true for a state that is not ready, false once ready.
     */
    override suspend fun emit(value: SpxIronCondorState) {
        // Emits true while the order is not yet ready to transmit
        downstream.emit(!value.transmitReady)
    }
}
