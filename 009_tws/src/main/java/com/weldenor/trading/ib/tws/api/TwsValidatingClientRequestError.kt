/*
 * Request error with fixed code 321 and a toString listing request id and message.
 */
package com.weldenor.trading.ib.tws.api

class TwsValidatingClientRequestError(requestId: Int, errorMessage: String) :
    TwsRequestError(requestId, 321, errorMessage) {
    override fun toString() = "TwsValidatingClientRequestError(requestId = $requestId, errorMessage = \"$errorMessage\")"
}
