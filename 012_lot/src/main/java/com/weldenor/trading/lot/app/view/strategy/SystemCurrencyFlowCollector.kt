/*
 * Forwards the systemCurrency of each received ConfigState downstream, repeats included.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.FlowCollector

class SystemCurrencyFlowCollector<T>(
    private val collector: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type throws ClassCastException.
        val configState = value as PreConfiguration.ConfigState
        collector.emit(configState.systemCurrency)
    }
}
