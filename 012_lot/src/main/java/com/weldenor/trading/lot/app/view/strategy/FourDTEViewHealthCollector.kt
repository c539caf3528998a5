/*
 * Turns each incoming value into a flag that is true when the market is missing or unhealthy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewHealthCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null value passes this cast and emits true, while a value of any other type throws
        // ClassCastException.
        val market = value as Market?
        downstream.emit(market == null || !market.healthy)
    }
}
