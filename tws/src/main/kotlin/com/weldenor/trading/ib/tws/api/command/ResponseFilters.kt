package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.TwsError
import com.weldenor.trading.ib.tws.api.TwsMessage
import com.weldenor.trading.ib.tws.api.TwsWarning
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach

private val logger = KotlinLogging.logger {}

/**
 * Ends the flow with the matching [TwsError] as soon as TWS reports an error for [requestId]; warnings
 * for it are logged and passed on. [request] names the command in the log.
 */
fun <T : TwsResponse> Flow<T>.checkForErrorResponse(requestId: Int, request: Any? = null): Flow<T> =
    onEach { response ->
        if (response is ErrorMessageResponse && response.requestId == requestId) {
            // Only error messages for this request id are examined; everything else passes
            // unchanged.
            when (val message = TwsMessage.from(response)) {
                is TwsError -> {
                    logger.debug { "TWS meldet Fehler zu $request: $message" }
                    // Throwing ends the flow and carries the error to the collector.
                    throw message
                }
                is TwsWarning -> logger.info { "TWS meldet Warnung zu $request: ${message.code} ${message.warningMessage}" }
            }
        }
    }

/** Only the responses that answer [requestId]. */
fun <T : TwsResponseWithRequestId> Flow<T>.filterByRequestId(requestId: Int): Flow<T> =
    filter { it.requestId == requestId }
