/*
 * Holds a close plan and, when invoked, asks the strategy to reload that plan's trade, returning
 * the resulting record.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.lot.business.entity.TradeDB

private class ReloadTradeLambda(
    private val strategy: SmartEntryEquitiesStrategy,
    private val plan: SmartEntryClosePlan
) {
    suspend operator fun invoke(): TradeDB = strategy.reloadTrade(plan.trade)
}
