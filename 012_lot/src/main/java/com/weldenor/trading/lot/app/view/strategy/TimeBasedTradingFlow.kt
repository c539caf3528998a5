/*
 * Turns a state flow into a Boolean flow; each collect subscribes upstream via
 * TimeBasedTradingCollector, which combines two state flags.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TimeBasedTradingFlow(private val upstream: Flow<MagicMahomesState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit =
        upstream.collect(TimeBasedTradingCollector(collector))
}
