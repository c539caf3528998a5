/*
 * Drops each event's content and emits one Unit downstream for every event received.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.FlowCollector

class PnlEngineSelectionMapCollector(
    private val collector: FlowCollector<Unit>
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        collector.emit(Unit)
    }
}
