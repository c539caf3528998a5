/*
 * Forwards the running flag of each AktienVwapState to the wrapped Boolean collector, in arrival
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewRunningCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<AktienVwapState>
{
    override suspend fun emit(value: AktienVwapState) {
        downstream.emit(value.running)
    }
}
