/*
 * Exposes a state flow as a Boolean flow; each collect call wraps the downstream collector in
 * BindCloseButtonMap1Collector and subscribes to the source.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BindCloseButtonMap1Flow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BindCloseButtonMap1Collector(collector))
    }
}
