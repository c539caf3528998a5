/*
 * Connection-wide warning fixed to code 2134, carrying no request id.
 */
package com.weldenor.trading.ib.tws.api

class TwsMarketDataSubscriptionChangedWarning(
    warningMessage: String,
) : TwsWarning(2_134, warningMessage) {
    override fun toString() = "TwsMarketDataSubscriptionChangedWarning"
}
