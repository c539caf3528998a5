/*
 * Forwards only OptionComputationTickData values to the wrapped downstream collector, in arrival
 * order; every other value is dropped without error.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import kotlinx.coroutines.flow.FlowCollector

internal class OptionTickFlowCollector<T>(
    private val thisUnsafeFlow: FlowCollector<IChMarketDataFlow.OptionComputationTickData>,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        (value as? IChMarketDataFlow.OptionComputationTickData)?.let {
            thisUnsafeFlow.emit(it)
        }
    }
}
