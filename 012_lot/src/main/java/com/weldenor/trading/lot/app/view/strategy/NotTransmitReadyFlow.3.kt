/*
 * Turns a flow of opening stock view states into a Boolean flow that is true while transmitting
 * isn't ready.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyFlow(private val source: Flow<OpeningStockViewState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect re-collects the source, negating values in their original order.
        source.collect(NotTransmitReadyCollector(collector))
    }
}
