/*
 * Turns a flow of nullable Market values into a Boolean flow that is true while the market is
 * unhealthy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnhealthyMarketFlow(
    private val flow: Flow<Market?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector(collector))
    }

    class Collector<T>(
        private val unsafeFlow: FlowCollector<Boolean>
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // A null market or a null healthy flag both count as unhealthy and emit true.
            unsafeFlow.emit((value as Market?)?.healthy != true)
        }
    }
}
