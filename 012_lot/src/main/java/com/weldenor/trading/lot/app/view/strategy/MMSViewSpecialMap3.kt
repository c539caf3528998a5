/*
 * Turns each market update into true when the market is null or not healthy, emitting once per
 * upstream value without removing repeats.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MMSViewSpecialMap3(private val upstream: Flow<Market?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            collector.emit(it == null || !it.healthy)
        }
    }
}
