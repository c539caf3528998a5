/*
 * Maps each SmartEntryEquitiesState to a single Boolean, true when either running or closeRunning
 * is set, and emits it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class BindCloseButtonMap1Collector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<SmartEntryEquitiesState> {
    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.running || value.closeRunning)
    }
}
