/*
 * Represents TWS error 10197 for one request; its string form shows only the request id.
 */
package com.weldenor.trading.ib.tws.api

// TWS error code 10197
class TwsConcurrentLiveSessionError(requestId: Int, errorMessage: String) : TwsRequestError(requestId, 10197, errorMessage) {
    override fun toString(): String = "${TwsConcurrentLiveSessionError::class.simpleName}(requestId = $requestId)"
}
