/*
 * Binds a strategy, a trade record, a close run and a stock so the strategy's other-position query
 * can be invoked later without arguments.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.TradeDB

private class OtherPositionLambda(
    private val strategy: SmartEntryEquitiesStrategy,
    private val fresh: TradeDB,
    private val run: SmartEntryEquitiesStrategy.CloseRun,
    private val stock: Stock
) {
    /**
     * Only the run's account id is passed on.
     */
    suspend operator fun invoke(): XBigNum = strategy.otherSmartEntryPosition(fresh, run.accountId, stock)
}
