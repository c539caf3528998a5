/*
 * Turns a flow of UiState into a flow of scan messages: collecting it collects the upstream flow
 * through a wrapper collector that passes on the message of each state's scan.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Сообщения сканирования из [PreEarningsController.UiState]. */
class ScanMessageFlow(private val flow: Flow<PreEarningsController.UiState>) : Flow<StrategyMessage> {

    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        flow.collect(ScanMessageCollector(collector = collector))
    }

    private class ScanMessageCollector(private val collector: FlowCollector<StrategyMessage>) :
        FlowCollector<PreEarningsController.UiState> {
        override suspend fun emit(value: PreEarningsController.UiState) {
            // Each upstream state yields exactly one emission, even when the message is unchanged.
            collector.emit(value = value.scan.message)
        }
    }
}
