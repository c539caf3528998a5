/*
 * Forwards true for each upstream value that, cast to a nullable market, is null or not healthy,
 * and false otherwise.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.FlowCollector

internal class MarketHealthyCollector<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Market?).let { it == null || !it.healthy })
    }
}
