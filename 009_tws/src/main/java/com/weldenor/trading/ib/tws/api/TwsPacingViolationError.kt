/*
 * Request error also fixed to code 162, told apart from TwsNotHistoricalMarketDataError only by
 * its message text.
 */
package com.weldenor.trading.ib.tws.api

class TwsPacingViolationError(
    requestId: Int,
    errorMessage: String,
) : TwsRequestError(
    requestId,
    162,
    errorMessage,
) {
    override fun toString() = "TwsPacingViolationError(requestId = $requestId, errorMessage = \"$errorMessage\")"
}
