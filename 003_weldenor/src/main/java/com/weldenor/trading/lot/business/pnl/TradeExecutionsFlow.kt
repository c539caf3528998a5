/*
 * Yields one trade's current executions each time the upstream emits, by wrapping the caller's
 * collector so every upstream signal causes a reload.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradeExecutionsFlow(
    private val upstream: Flow<Unit>,
    private val tradeUuid: Uuid,
) : Flow<List<ExecutionDB>> {
    override suspend fun collect(collector: FlowCollector<List<ExecutionDB>>) {
        upstream.collect(TradeExecutionsCollector(collector, tradeUuid))
    }
}
