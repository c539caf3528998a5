/*
 * Boolean flow that emits the inverse of transmitReady for each IncomeTradeState the source
 * produces.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NegatedTransmitReadyFlowCopy(
    private val source: Flow<IncomeTradeState>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect starts a fresh collection of the source, so values are not shared between
        // collectors.
        source.collect(NegatedTransmitReadyCollectorCopy(collector))
    }
}
