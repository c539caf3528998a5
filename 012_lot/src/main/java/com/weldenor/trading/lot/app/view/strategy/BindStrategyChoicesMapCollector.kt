/*
 * Turns each state into a pair of its strategies list and selected strategy, which is the pair
 * shape BindStrategyChoicesCollector accepts.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class BindStrategyChoicesMapCollector(
    private val collector: FlowCollector<Pair<List<StrategyChoice>, StrategyChoice>>
) : FlowCollector<SmartEntryEquitiesState> {
    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.strategies to value.strategy)
    }
}
