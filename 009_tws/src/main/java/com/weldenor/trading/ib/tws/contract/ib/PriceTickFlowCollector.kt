package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards mark, last and close price ticks only; a value that is not a price tick is
 * skipped.
 */
internal class PriceTickFlowCollector<T>(
    private val thisUnsafeFlow: FlowCollector<IChMarketDataFlow.PriceTickData>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as? IChMarketDataFlow.PriceTickData)?.let {
            if (it.tickType in setOf(TickType.MARK_PRICE, TickType.LAST, TickType.CLOSE)) {
                thisUnsafeFlow.emit(it)
            }
        }
    }
}
