/*
 * Request-bound error fixed to code 10089; toString shows only the request id, not the message.
 */
package com.weldenor.trading.ib.tws.api

class TwsMissingApiDataSubscriptionError(
    requestId: Int,
    errorMessage: String,
) : TwsRequestError(
    requestId,
    10089,
    errorMessage,
) {
    override fun toString() = "TwsMissingApiDataSubscriptionError(requestId = $requestId)"
}
