/*
 * Suspends while the pane's strategy fetches strikes for the short expiry, returning its Outcome
 * of strikes or error.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.strategy.EarningsStrategy

private suspend fun EarningsPane.strikesShortDeferred(underlying: Underlying, expirations: EarningsStrategy.Expirations): Outcome<EarningsStrategy.Strikes, EarningsStrategy.StrategyError> {
    // The cast requires a Stock; any other Underlying throws ClassCastException.
    return strategy.getStrikes(underlying as Stock, expirations.expiryShort)
}
