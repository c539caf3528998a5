/*
 * A flow that yields the weekday-time step status for each state from the upstream flow. Every
 * call to collect starts a new collection of upstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeekdayTimeStatusFlow(private val upstream: Flow<FourDTEState>,
                            private val view: FourDTEView
) : Flow<ChecklistStepStatus> {
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        // Wrapping the caller's collector does the mapping with no buffer in between.
        upstream.collect(WeekdayTimeStatusCollector(collector, view))
    }
}
