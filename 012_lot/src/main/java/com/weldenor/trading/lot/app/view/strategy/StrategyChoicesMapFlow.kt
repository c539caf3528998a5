/*
 * Turns a SmartEntryEquitiesState flow into a flow of pairs, each holding a StrategyChoice list
 * and one StrategyChoice.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyChoicesMapFlow(private val source: Flow<SmartEntryEquitiesState>) :
    Flow<Pair<List<StrategyChoice>, StrategyChoice>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<StrategyChoice>, StrategyChoice>>) {
        // Each collect call starts a fresh collection of source, with StrategyChoicesMapCollector
        // doing the mapping.
        source.collect(StrategyChoicesMapCollector<SmartEntryEquitiesState>(collector))
    }
}
