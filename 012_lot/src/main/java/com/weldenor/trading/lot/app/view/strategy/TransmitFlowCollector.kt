/*
 * Emits every incoming state's transmit flag downstream, suspending until the downstream collector
 * has taken it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<EgsState> {
    override suspend fun emit(value: EgsState) {
        downstream.emit(value.transmit)
    }
}
