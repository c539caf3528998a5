/*
 * Error that belongs to one request, carrying that request's id along with the code and message.
 */
package com.weldenor.trading.ib.tws.api

open class TwsRequestError internal constructor(
    val requestId: Int,
    errorCode: Int,
    errorMessage: String,
) : TwsError(errorCode = errorCode, errorMessage = errorMessage) {
    override fun toString(): String =
        "TwsRequestError(requestId = $requestId, errorCode = $errorCode, errorMessage = \"$errorMessage\""
}
