/*
 * Forwards each state's success flag, repeats included, to a Boolean collector such as
 * SuccessEmitter.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SuccessMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<OpeningStockViewState> {
    override suspend fun emit(value: OpeningStockViewState) {
        downstream.emit(value.success)
    }
}
