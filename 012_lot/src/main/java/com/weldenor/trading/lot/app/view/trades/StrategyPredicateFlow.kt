/*
 * Maps a flow of nullable filter strings to a flow of StrategyDB predicates; its String? input
 * type matches what StrategyFilterFlow emits.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import java.util.function.Predicate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyPredicateFlow constructor(
    private val upstream: Flow<String?>
) : Flow<Predicate<StrategyDB>> {

    /**
     * Each upstream value yields exactly one predicate, in the same order.
     */
    override suspend fun collect(collector: FlowCollector<Predicate<StrategyDB>>) {
        upstream.collect(
            StrategyPredicateCollector(collector)
        )
    }
}
