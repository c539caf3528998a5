/*
 * Request-bound error that takes its code from the caller, so 354 and 10168 share this one type.
 * Its toString hides both the code and the message.
 */
package com.weldenor.trading.ib.tws.api

/**
 * Streaming-Pendant zu [TwsNotHistoricalMarketDataError]: Echtzeit-Marktdaten nicht abonniert
 * (Error 354; 10168). Kein Pacing-Äquivalent.
 */
class TwsMissingLiveDataSubscriptionError(
    requestId: Int,
    errorCode: Int,
    errorMessage: String,
) : TwsRequestError(
    requestId = requestId,
    errorCode = errorCode,
    errorMessage = errorMessage,
) {
    override fun toString() = "TwsMissingLiveDataSubscriptionError(requestId = $requestId)"
}
