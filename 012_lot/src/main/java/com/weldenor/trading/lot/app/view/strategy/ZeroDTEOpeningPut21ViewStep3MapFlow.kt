/*
 * Wraps a state flow so that collecting it yields the Option step status for each state, through
 * ZeroDTEOpeningPut21ViewStep3MapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Маппит [ZeroDTEOpeningPut21State] в [ChecklistStepStatus] для шага 3 (Option).
 */
class ZeroDTEOpeningPut21ViewStep3MapFlow(
    private val upstream: Flow<ZeroDTEOpeningPut21State>,
    private val view: ZeroDTEOpeningPut21View,
) : Flow<ChecklistStepStatus> {
    /**
     * Every collect subscribes to upstream anew, and it completes or fails whenever upstream
     * collection does.
     */
    override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
        upstream.collect(ZeroDTEOpeningPut21ViewStep3MapCollector(collector, view))
    }
}
