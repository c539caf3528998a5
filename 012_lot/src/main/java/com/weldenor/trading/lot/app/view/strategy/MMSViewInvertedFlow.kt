package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the negation of every value of the upstream flow.
class MMSViewInvertedFlow(val flow: Flow<Boolean>) : Flow<Boolean> {

    /**
     * Collecting runs the upstream anew for each collector; nothing is cached, so a cold upstream
     * repeats its work every time.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(!value)
            }

        })
    }
}
