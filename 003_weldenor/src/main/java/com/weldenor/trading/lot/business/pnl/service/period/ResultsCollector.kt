/*
 * Passes period P&L results downstream; each fresh result becomes the shared last value and resets
 * the shared failure count that retryDecision raises for backoff.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ResultsCollector(
    private val last: Ref.ObjectRef<PeriodPnlResult?>,
    private val failures: Ref.IntRef,
    private val downstream: FlowCollector<PeriodPnlResult>,
) : FlowCollector<PeriodPnlResult> {
    override suspend fun emit(value: PeriodPnlResult) {
        // Stale re-emits from retryDecision must not reset the failure count.
        if (!value.stale) {
            last.element = value
            failures.element = 0
        }
        downstream.emit(value)
    }
}
