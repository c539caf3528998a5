/*
 * Exposes the option step status of an IncomeTradeState stream as a flow of its own; each collect
 * starts a new collection of source through OptionStepStatusCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OptionStepStatusFlow(
    private val source: Flow<IncomeTradeState>,
) : Flow<ChecklistStepStatus> {
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) =
        source.collect(OptionStepStatusCollector(downstream = collector))
}
