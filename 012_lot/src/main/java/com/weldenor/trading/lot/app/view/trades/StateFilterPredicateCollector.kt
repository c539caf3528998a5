/*
 * Turns each incoming state-filter string into a StateFilterPredicate and passes it downstream as
 * a Predicate over trade states.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState

import java.util.function.Predicate

import kotlinx.coroutines.flow.FlowCollector

class StateFilterPredicateCollector(private val collector: FlowCollector<Predicate<TradeState>>) :
    FlowCollector<String> {
    /**
     * A new predicate object is built for every string, even a repeated one.
     */
    override suspend fun emit(value: String) =
        collector.emit(StateFilterPredicate(value))
}
