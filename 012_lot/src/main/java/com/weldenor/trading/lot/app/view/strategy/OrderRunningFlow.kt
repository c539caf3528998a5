/*
 * Turns a UiState flow into a Boolean flow of orderRunning by wrapping each downstream collector
 * in OrderRunningCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderRunningFlow(private val flow: Flow<PreEarningsController.UiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(OrderRunningCollector(collector))
    }
}
