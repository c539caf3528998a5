/*
 * Maps each upstream view state to the negation of its canStartTrade flag and forwards it
 * downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotCanStartTradeCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        downstream.emit(!value.canStartTrade)
    }
}
