/*
 * Gives the same mapping as IncomeTradeNotRunningFlow: a Boolean flow, true while no task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeNotRunningFlowAlt(
    private val upstream: Flow<IncomeTradeState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call collects upstream anew.
        upstream.collect(IncomeTradeNotRunningCollector(collector))
    }
}
