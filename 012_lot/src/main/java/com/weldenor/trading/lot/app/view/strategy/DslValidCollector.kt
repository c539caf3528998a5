/*
 * Forwards each upstream OptionOmegaState's dslValid flag to the downstream Boolean collector, one
 * emission per received state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class DslValidCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<OptionOmegaState> {
    override suspend fun emit(value: OptionOmegaState) {
        downstream.emit(value.dslValid)
    }
}
