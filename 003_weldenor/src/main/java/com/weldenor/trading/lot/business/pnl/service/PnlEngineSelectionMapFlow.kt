/*
 * Maps an event flow to a Unit flow, one Unit per upstream event, through
 * PnlEngineSelectionMapCollector; nothing runs until collected.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PnlEngineSelectionMapFlow(
    private val flow: Flow<Event>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(PnlEngineSelectionMapCollector(collector))
    }

}
