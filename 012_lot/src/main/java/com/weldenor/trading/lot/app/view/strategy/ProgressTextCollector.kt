/*
 * Passes each OptionOmegaState's progressText downstream unchanged, one string per received state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ProgressTextCollector(private val downstream: FlowCollector<String>) : FlowCollector<OptionOmegaState> {
    override suspend fun emit(value: OptionOmegaState) {
        downstream.emit(value.progressText)
    }
}
