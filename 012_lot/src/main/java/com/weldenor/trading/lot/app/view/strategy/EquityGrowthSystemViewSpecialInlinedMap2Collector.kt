/*
 * A collector adapter that passes on the positions of each received state, one downstream emission
 * per upstream value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.MusterdepotEntry

import kotlinx.coroutines.flow.FlowCollector

/** Projiziert den [TitanState] auf seine Positionen. */
internal class EquityGrowthSystemViewSpecialInlinedMap2Collector<T>(private val downstream: FlowCollector<List<MusterdepotEntry>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a TitanState throws ClassCastException here.
        downstream.emit((value as TitanState).positions)
    }
}
