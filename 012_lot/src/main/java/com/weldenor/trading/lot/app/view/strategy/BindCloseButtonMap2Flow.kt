/*
 * Exposes a state flow as a Boolean flow; each collect call subscribes the source through a new
 * BindCloseButtonMap2Collector wrapping the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BindCloseButtonMap2Flow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BindCloseButtonMap2Collector(collector))
    }
}
