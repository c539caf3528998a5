/*
 * Emits the transmit flag of every incoming state downstream, including repeats of the same value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.transmit)
    }
}
