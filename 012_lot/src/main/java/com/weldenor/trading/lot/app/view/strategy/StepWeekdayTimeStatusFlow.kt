/*
 * Wraps a state flow as a status flow by handing each collector to StepWeekdayTimeStatusCollector,
 * which maps every state to the weekday-time step status.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StepWeekdayTimeStatusFlow(
    private val upstream: Flow<ZeroDTEOpeningPut21State>,
    private val view: ZeroDTEOpeningPut21View,
) : Flow<ChecklistStepStatus> {
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        // Every collect call collects upstream again, and nothing is shared between collectors.
        upstream.collect(StepWeekdayTimeStatusCollector(collector, view))
    }
}
