/*
 * Maps a flow of filter strings to a flow of trade-state predicates, and since its String input
 * matches StateFilterFlow's output, the two compose.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState

import java.util.function.Predicate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateFilterPredicateFlow(private val source: Flow<String>) :
    Flow<Predicate<TradeState>> {
    /**
     * Source errors and cancellation pass through unchanged because collection is delegated
     * directly.
     */
    override suspend fun collect(collector: FlowCollector<Predicate<TradeState>>) =
        source.collect(StateFilterPredicateCollector(collector))
}
