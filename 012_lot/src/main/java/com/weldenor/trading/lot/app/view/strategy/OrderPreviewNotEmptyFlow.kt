/*
 * Derives a Boolean stream from a state stream: true when a state's order preview is not empty,
 * otherwise false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewNotEmptyFlow(private val source: Flow<SpxIronCondorState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OrderPreviewNotEmptyCollector(collector))
    }
}
