/*
 * Maps a pane-state flow to a flow of selected-account lists, with no buffering and no
 * deduplication.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedAccountFlow(private val source: Flow<TradesPaneState>) :
    Flow<List<AccountDB>> {
    /**
     * Each collect call starts a fresh collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<List<AccountDB>>) =
        source.collect(SelectedAccountCollector(collector))
}
