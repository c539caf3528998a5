/*
 * Exposes a state flow as a Boolean flow of canPlaceOrder flags.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeCanPlaceOrderFlow(
    private val upstream: Flow<IncomeTradeState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(IncomeTradeCanPlaceOrderCollector(collector))
    }
}
