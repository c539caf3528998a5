/*
 * Exposes a Boolean flow that is true while the source state's filter period is CUSTOM.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomPeriodFlow(private val source: Flow<TradesPaneState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated equal results are passed on unchanged.
        source.collect(CustomPeriodCollector(collector))
    }
}
