/*
 * Exposes the selected trade states of each TradesPaneState as a flow of lists, with the mapping
 * done in SelectedStatesFlowCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedStatesFlow(private val flow: Flow<TradesPaneState>) : Flow<List<TradeState>> {

    /**
     * Every collect call starts a new collection of the wrapped flow.
     */
    override suspend fun collect(collector: FlowCollector<List<TradeState>>) {
        flow.collect(SelectedStatesFlowCollector(collector))
    }

}
