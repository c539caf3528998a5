/*
 * Passes downstream one flag per market value. The flag is true when the market is absent or not
 * healthy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.FlowCollector

/** Is the market missing or unhealthy */
internal class MarketHealthCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Market?> {
    /**
     * A null market gives true, because null is not equal to true.
     */
    override suspend fun emit(value: Market?) = downstream.emit(value?.healthy != true)
}
