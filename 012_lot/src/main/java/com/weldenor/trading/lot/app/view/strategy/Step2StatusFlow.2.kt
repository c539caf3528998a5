/*
 * Turns a stream of ZeroDTEOpeningPutIWMState values into a cold stream of ChecklistStepStatus
 * values for the stepGap checklist step.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Step2StatusFlow(
    private val source: Flow<ZeroDTEOpeningPutIWMState>,
    private val view: ZeroDTEOpeningPutIWMView
) : Flow<ChecklistStepStatus> {
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        // Nothing runs until collect is called, and each call collects source again through a new
        // Step2StatusFlowCollector that wraps the downstream collector.
        source.collect(
            collector = Step2StatusFlowCollector(
                collector = collector,
                view = view
            )
        )
    }
}
