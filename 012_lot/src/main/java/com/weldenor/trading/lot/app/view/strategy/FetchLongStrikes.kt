/*
 * Asks the strategy for the strikes at the long expiry and returns its Outcome unchanged, without
 * touching pane state; an underlying that is not a Stock throws at the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.strategy.EarningsStrategy

internal suspend fun EarningsPane.fetchLongStrikes(
    underlying: Underlying,
    expirations: EarningsStrategy.Expirations
): Outcome<EarningsStrategy.Strikes, EarningsStrategy.StrategyError> {
    val stock = underlying as Stock
    return strategy.getStrikes(stock, expirations.expiryLong)
}
