/*
 * Expands one executions/currency pair into PnL values and forwards all of them to the given
 * collector.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ObservePnlTransform {
    suspend operator fun invoke(
        collector: FlowCollector<PnL>,
        pair: Pair<List<ExecutionDB>, String>
    ) {
        val (executions, curr) = pair
        // An empty list skips PnlManager and yields exactly one PnL.EMPTY copy that carries the
        // currency.
        val innerFlow = if (executions.isEmpty())
            flowOf(PnL.EMPTY.copy(currencyUnit = curr))
        else
            PnlManager.buildPnlFlow(executions, curr)
        // Suspends until innerFlow completes.
        collector.emitAll(innerFlow)
    }
}
