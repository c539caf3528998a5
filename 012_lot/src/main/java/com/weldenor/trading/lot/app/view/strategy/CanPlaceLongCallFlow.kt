/*
 * Turns a flow of SmartEntryViewState into a Boolean flow. Each collect subscribes to the source
 * again through a CanPlaceLongCallFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanPlaceLongCallFlow(private val source: Flow<SmartEntryViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CanPlaceLongCallFlowCollector(collector))
    }
}
