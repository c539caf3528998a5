/*
 * Collecting this flow collects upstream and wraps the given collector in
 * ZeroDTEOpeningPut21ViewStep2MapCollector, so each state arrives as the Move Up step status.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Маппит [ZeroDTEOpeningPut21State] в [ChecklistStepStatus] для шага 2 (Move Up).
 */
class ZeroDTEOpeningPut21ViewStep2MapFlow(
    private val upstream: Flow<ZeroDTEOpeningPut21State>,
    private val view: ZeroDTEOpeningPut21View,
) : Flow<ChecklistStepStatus> {
    /**
     * Each collect call starts a fresh upstream collection with its own map collector; collectors
     * share only the view.
     */
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        upstream.collect(ZeroDTEOpeningPut21ViewStep2MapCollector(collector, view))
    }
}
