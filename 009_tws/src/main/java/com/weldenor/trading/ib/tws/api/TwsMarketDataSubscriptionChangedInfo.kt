package com.weldenor.trading.ib.tws.api

/** Code 2134 – market data subscription changed. */
class TwsMarketDataSubscriptionChangedInfo(errorMessage: String) : TwsError(2134, errorMessage) {
  /**
   * Fixed name only; the message text is not part of the string.
   */
  override fun toString() = "TwsMarketDataSubscriptionChangedInfo"
}
