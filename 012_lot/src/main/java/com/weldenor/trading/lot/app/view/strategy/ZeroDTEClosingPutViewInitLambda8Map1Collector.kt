/*
 * Passes only the quantity of each incoming state downstream, and suspends until the downstream
 * collector accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewInitLambda8Map1Collector<T>(
    private val collector: FlowCollector<Int>,
) : FlowCollector<ZeroDTEClosingPutViewState> {
    override suspend fun emit(value: ZeroDTEClosingPutViewState) {
        collector.emit(value.quantity)
    }
}
