/*
 * Exposes a pane-state flow as a flow of filter trade-state lists by wrapping each downstream
 * collector in an AllStatesCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllStatesFlow constructor(
    private val upstream: Flow<TradesPaneState>
) : Flow<List<TradeState>> {

    /**
     * The flow is cold, so each collect call starts a new collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<List<TradeState>>) {
        upstream.collect(
            AllStatesCollector(collector)
        )
    }
}
