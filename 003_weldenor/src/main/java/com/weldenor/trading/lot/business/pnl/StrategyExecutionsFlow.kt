/*
 * Turns Unit signals into execution lists for one strategy, so each source signal triggers a fresh
 * database read.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid

class StrategyExecutionsFlow(
    private val source: Flow<Unit>,
    private val strategyUuid: Uuid
) : Flow<List<ExecutionDB>> {
    override suspend fun collect(collector: FlowCollector<List<ExecutionDB>>) {
        // Nothing is queried until collect runs, and each call builds its own collector.
        source.collect(StrategyExecutionsCollector(collector, strategyUuid))
    }
}
