/*
 * Exposes a view-state flow as a Boolean flow that emits true whenever starting a trade is not
 * allowed.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanNotStartFlow(private val flow: Flow<VannaViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source again, wrapping the downstream collector so every
        // state becomes its inverted flag.
        flow.collect(CanNotStartCollector(collector))
    }
}
