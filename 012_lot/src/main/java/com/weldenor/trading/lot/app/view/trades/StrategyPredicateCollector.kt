/*
 * Wraps each filter string, including null, in a StrategyFilterPredicate and emits it as a
 * Predicate over StrategyDB.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector
import java.util.function.Predicate
import com.weldenor.trading.lot.business.entity.StrategyDB

class StrategyPredicateCollector constructor(
    private val collector: FlowCollector<Predicate<StrategyDB>>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A new predicate object is built for every incoming value.
        collector.emit(StrategyFilterPredicate(value))
    }
}
