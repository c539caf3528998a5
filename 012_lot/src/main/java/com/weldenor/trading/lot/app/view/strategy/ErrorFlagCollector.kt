/*
 * Reads the error flag from each SpxIronCondorState it receives and emits only that Boolean to the
 * downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ErrorFlagCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.error)
    }
}
