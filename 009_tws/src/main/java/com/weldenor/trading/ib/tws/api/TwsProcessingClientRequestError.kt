/*
 * Request error fixed to code 322; its toString prints the request id and the quoted message.
 */
package com.weldenor.trading.ib.tws.api

class TwsProcessingClientRequestError(
    requestId: Int,
    errorMessage: String
) : TwsRequestError(
    requestId,
    322,
    errorMessage
) {
    override fun toString() = "TwsProcessingClientRequestError(requestId = $requestId, errorMessage = \"$errorMessage\")"
}
