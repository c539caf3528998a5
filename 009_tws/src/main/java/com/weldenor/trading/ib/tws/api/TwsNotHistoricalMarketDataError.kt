/*
 * Request error fixed to code 162; TwsMessage.from picks it whenever the message lacks "pacing
 * violation".
 */
package com.weldenor.trading.ib.tws.api

class TwsNotHistoricalMarketDataError(
    requestId: Int,
    errorMessage: String,
) : TwsRequestError(
    requestId,
    162,
    errorMessage,
) {
    override fun toString() = "TwsNotHistoricalMarketDataError(requestId = $requestId, errorMessage = \"$errorMessage\")"
}
