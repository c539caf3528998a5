/*
 * Takes each SmartEntryEquitiesState and forwards only its closeSessionOk flag to the downstream
 * Boolean collector, unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class BindCloseButtonMap2Collector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<SmartEntryEquitiesState> {
    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.closeSessionOk)
    }
}
