package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

/**
 * Calculation of the 'unhealthy' event.
 */
class MarketHealthyCollector<T>(private val collector: FlowCollector<Boolean>): FlowCollector<T> {

    /**
     * A null value counts as unhealthy (emits true); a non-null value that is not a Market throws
     * ClassCastException.
     */
    override suspend fun emit(value: T) {

        // unhealthy = no market or !healthy
        collector.emit(if (value == null) true else !(value as Market).healthy)
    }
}
