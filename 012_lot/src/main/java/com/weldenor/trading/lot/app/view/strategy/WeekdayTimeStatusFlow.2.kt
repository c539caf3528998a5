/*
 * Turns a stream of view states into weekday/time checklist step statuses by passing each state to
 * ZeroDTEClosingPutViewWeekdayTimeStatusCollector, which emits the step's status downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeekdayTimeStatusFlow(
    private val source: Flow<ZeroDTEClosingPutViewState>,
    private val view: ZeroDTEClosingPutView
) : Flow<ChecklistStepStatus> {
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        source.collect(ZeroDTEClosingPutViewWeekdayTimeStatusCollector(collector, view))
    }
}
