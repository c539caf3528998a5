/*
 * Negates each state's connected flag and emits it downstream once per state, so true means
 * disconnected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class SmartEntryViewSpecialFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(!value.connected)
    }
}
