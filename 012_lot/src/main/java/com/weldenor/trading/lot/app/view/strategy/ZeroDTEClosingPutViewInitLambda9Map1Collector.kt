/*
 * Takes the nullable StrategyMessage from each state and forwards it, so a state without a message
 * sends null downstream instead of being skipped.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEClosingPutViewInitLambda9Map1Collector<T>(
    private val collector: FlowCollector<StrategyMessage?>,
) : FlowCollector<ZeroDTEClosingPutViewState> {
    override suspend fun emit(value: ZeroDTEClosingPutViewState) {
        collector.emit(value.message)
    }
}
