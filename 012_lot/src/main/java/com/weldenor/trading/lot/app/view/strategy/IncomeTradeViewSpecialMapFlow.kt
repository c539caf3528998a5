/*
 * Maps a nullable Market flow to Booleans, emitting true whenever the market is null or unhealthy,
 * through a collector wrapped per collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeViewSpecialMapFlow(
    private val flow: Flow<Market?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(IncomeTradeViewSpecialMapCollector(collector))
    }
}
