/*
 * Forwards one inverted ready flag per incoming state, in the same order and on the caller's
 * coroutine.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<EgsState> {
    override suspend fun emit(value: EgsState) {
        downstream.emit(!value.transmitReady)
    }
}
