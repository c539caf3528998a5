/*
 * Wraps a state flow as a Boolean flow that is true while no task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeNotRunningFlow(
    private val upstream: Flow<IncomeTradeState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // IncomeTradeNotRunningCollector does the negation.
        upstream.collect(IncomeTradeNotRunningCollector(collector))
    }
}
