/*
 * Passes on only the transmit flag of each MagicMahomesState, suspending until the downstream
 * collector has taken it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitCollector(private val downstream: FlowCollector<Boolean>): FlowCollector<MagicMahomesState> {
    override suspend fun emit(value: MagicMahomesState) {
        downstream.emit(value.transmit)
    }
}
