/*
 * Negates each state's canPlaceShortCall and emits it downstream, so true means a short call
 * cannot be placed.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class SmartEntryViewLambda6Map16FlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(!value.canPlaceShortCall)
    }
}
