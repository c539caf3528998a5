/*
 * Adapts a stream of configuration states into a stream of their system currency strings, one
 * string per state, through SystemCurrencyFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SystemCurrencyFlow(
    private val source: Flow<PreConfiguration.ConfigState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(
            SystemCurrencyFlowCollector(collector)
        )
    }
}
