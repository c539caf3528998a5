package com.weldenor.trading.ib.tws.api.response

/**
 * The API generates an incoming message from TWS which can correspond to a certain request.
 */
interface TwsResponseWithRequestId : TwsResponse {
    /**
     * Matches the id of the request that this response answers.
     */
    val requestId: Int
}
