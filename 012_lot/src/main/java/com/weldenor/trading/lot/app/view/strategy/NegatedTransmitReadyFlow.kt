/*
 * Exposes a flow of IncomeTradeState as a Boolean flow by collecting the source through a
 * NegatedTransmitReadyCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NegatedTransmitReadyFlow(
    private val source: Flow<IncomeTradeState>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of the source.
        source.collect(NegatedTransmitReadyCollector(collector))
    }
}
