package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the negation of every value of the upstream flow.
class MMSViewInvertedFlowAlt(val flow: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Each emit suspends until the downstream collector returns, so upstream is back-pressured by
     * the consumer.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(!value)
            }

        })
    }
}
