/*
 * Turns a flow of UiState into a flow of order messages: collecting it collects the upstream flow
 * through a wrapper collector that emits each state's orderMessage downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Отображает [PreEarningsController.UiState] в сообщение панели ордеров. */
class OrderMessageFlow(private val flow: Flow<PreEarningsController.UiState>) : Flow<StrategyMessage> {

    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Nothing is buffered or filtered, so equal consecutive messages are each emitted again.
        flow.collect(OrderMessageCollector(collector = collector))
    }

    private class OrderMessageCollector(private val collector: FlowCollector<StrategyMessage>) :
        FlowCollector<PreEarningsController.UiState> {
        override suspend fun emit(value: PreEarningsController.UiState) {
            collector.emit(value = value.orderMessage)
        }
    }

}
