/*
 * Maps each controller UiState to a single Boolean, true only when the order status is Error, and
 * passes it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.flow.FlowCollector

internal class OrderErrorFlowMapper(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PreEarningsController.UiState> {
    override suspend fun emit(value: PreEarningsController.UiState) {
        downstream.emit(value.orderStatus == StrategyStatus.Error)
    }
}
