/*
 * Exposes a view-state flow as a flow of strategy messages; every collect call starts a fresh
 * upstream collection wrapped in StrategyMessageCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageFlow(private val upstream: Flow<SmartEntryOptionsViewState>)
    : Flow<StrategyMessage> {

    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {

        upstream.collect(StrategyMessageCollector(collector))
    }
}
