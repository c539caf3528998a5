package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the currency of each open-trades state.
class CurrencyFlow(private val source: Flow<OpenTradesState>) : Flow<String> {
    /**
     * Each state's currency is emitted as is, including repeats; completion and exceptions pass
     * straight through from the source.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect { collector.emit(it.currency) }
}
