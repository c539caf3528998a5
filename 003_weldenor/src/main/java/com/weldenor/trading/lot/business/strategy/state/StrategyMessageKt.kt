@file:JvmName("StrategyMessageKt")

package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.UnsupportedOrderException

/**
 * Maps a market-data access failure about [symbol] to a [StrategyMessage]. [options] is passed on to
 * [StrategyMessage.NoMarketData] when no data is available.
 */
internal fun MarketDataNotAvailableException.toStrategyMessage(
    symbol: String,
    options: Boolean = false,
): StrategyMessage = when (reason) {
    // The when is exhaustive over Reason with no else branch, so adding a new Reason fails
    // compilation here until it is mapped.
    MarketDataNotAvailableException.Reason.NO_SUBSCRIPTION -> StrategyMessage.MarketDataSubscriptionRequired
    MarketDataNotAvailableException.Reason.DELAYED_NOT_ENABLED -> StrategyMessage.DelayedMarketDataNotEnabled
    // NO_DATA and UNKNOWN both become NoMarketData for symbol; only these two carry the options
    // flag through.
    MarketDataNotAvailableException.Reason.NO_DATA,
    MarketDataNotAvailableException.Reason.UNKNOWN,
    -> StrategyMessage.NoMarketData(symbol, options = options)
}

/** Maps an unsupported-order failure to a [StrategyMessage.OrderNotSupported]. */
internal fun UnsupportedOrderException.toStrategyMessage(): StrategyMessage =
    StrategyMessage.OrderNotSupported(feature, message)
