package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each market value to whether it is present and healthy;
 * [SpxIronCondorController] runs its check based on this flow.
 */
private class HealthyFlow(
    private val source: Flow<Market?>,
) : Flow<Boolean> {
    /**
     * Each collect call collects the source anew; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(object : FlowCollector<Market?> {
            override suspend fun emit(value: Market?) {
                // A null market and a market whose healthy flag is not true both map to false, so
                // collectors see only true or false.
                collector.emit(value?.healthy == true)
            }
        })
    }
}
