/*
 * Holds every argument needed to commit a close run, so the commit can be triggered later without
 * arguments.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.business.entity.TradeDB

private class CommitCloseRun(
    private val strategy: SmartEntryEquitiesStrategy,
    private val run: SmartEntryEquitiesStrategy.CloseRun,
    private val plan: SmartEntryClosePlan,
    private val fresh: TradeDB,
    private val open: Map<Order, OrderState.Active>,
    private val others: XBigNum
) {
    /**
     * Forwards the captured values to the strategy's runCommitted unchanged; each invocation
     * repeats that call, and all effects come from the strategy.
     */
    suspend operator fun invoke() {
        strategy.runCommitted(run, plan, fresh, open, others)
    }
}
