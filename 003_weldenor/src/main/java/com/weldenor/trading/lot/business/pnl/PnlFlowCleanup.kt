/*
 * Releases the shared price subscriptions PnlFlowBody took, rebuilding the open-contract set from
 * the executions.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlinx.coroutines.flow.FlowCollector

class PnlFlowCleanup(
    private val executions: List<ExecutionDB>
) {
    suspend operator fun invoke(collector: FlowCollector<PnL>, cause: Throwable?) {
        val allPositions = toAllPositions(executions, null)
        // The set gives one release per distinct contract, matching one acquire each; cause is
        // ignored.
        allPositions.openPositions.map { it.contract }.toSet().forEach { contract ->
            PnlManager.priceSharing.release(contract)
        }
    }
}
