/*
 * Maps each IncomeTradeState to its optionStepStatus and sends that on, one downstream emit per
 * state, without filtering out repeats.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.FlowCollector

internal class OptionStepStatusCollector(
    private val downstream: FlowCollector<ChecklistStepStatus>,
) : FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) {
        downstream.emit(value.optionStepStatus)
    }
}
