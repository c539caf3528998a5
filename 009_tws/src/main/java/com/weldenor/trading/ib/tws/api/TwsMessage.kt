/*
 * Turns a raw error response into a typed TwsMessage chosen by its error code, so callers can
 * match on a class instead of a number. Known codes get dedicated types, and most of those are
 * bound to a request. Unknown codes fall back to a generic request error or a connection-wide
 * error, depending on the request id.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse

sealed interface TwsMessage {
    companion object {
        fun from(msg: ErrorMessageResponse): TwsMessage {
            return when (val code = msg.errorCode) {
                // Code 162 covers two cases, told apart only by a case-sensitive search for the
                // text "pacing violation".
                162 -> when {
                    msg.errorMessage.contains("pacing violation") ->
                        TwsPacingViolationError(
                            requestId = msg.requestId!!,
                            errorMessage = msg.errorMessage,
                        )
                    else ->
                        TwsNotHistoricalMarketDataError(
                            requestId = msg.requestId!!,
                            errorMessage = msg.errorMessage,
                        )
                }
                // Branches using requestId!! expect the response to carry a request id; a null id
                // throws a NullPointerException.
                321 ->
                    TwsValidatingClientRequestError(
                        requestId = msg.requestId!!,
                        errorMessage = msg.errorMessage,
                    )
                322 ->
                    TwsProcessingClientRequestError(
                        requestId = msg.requestId!!,
                        errorMessage = msg.errorMessage,
                    )
                10167 ->
                    TwsDelayedDataFallbackWarning(
                        requestId = msg.requestId!!,
                        warningMessage = msg.errorMessage,
                    )
                // 2134 is the one named code that is mapped without a request id.
                2134 ->
                    TwsMarketDataSubscriptionChangedWarning(
                        warningMessage = msg.errorMessage,
                    )
                200 ->
                    TwsContractNotFoundError(
                        requestId = msg.requestId!!,
                        errorMessage = msg.errorMessage,
                    )
                // Both codes share one type, which keeps the actual code it received.
                354,
                10168,
                ->
                    TwsMissingLiveDataSubscriptionError(
                        requestId = msg.requestId!!,
                        errorCode = code,
                        errorMessage = msg.errorMessage,
                    )
                10089 ->
                    TwsMissingApiDataSubscriptionError(
                        requestId = msg.requestId!!,
                        errorMessage = msg.errorMessage,
                    )
                10197 ->
                    TwsConcurrentLiveSessionError(
                        requestId = msg.requestId!!,
                        errorMessage = msg.errorMessage,
                    )
                else ->
                    // requestId -1/null bedeutet "nicht anfragenspezifisch".
                    if (msg.requestId != null && msg.requestId != -1) {
                        // Example: code 999 with request id 5 becomes TwsRequestError(5, 999).
                        // With id -1 or null, it becomes a TwsError with code 999.
                        TwsRequestError(
                            requestId = msg.requestId,
                            errorCode = code!!,
                            errorMessage = msg.errorMessage,
                        )
                    } else {
                        // code!! applies in both fallbacks, so a response lacking an error code
                        // throws here too.
                        TwsError(
                            errorCode = code!!,
                            errorMessage = msg.errorMessage,
                        )
                    }
            }
        }
    }
}
