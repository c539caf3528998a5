/*
 * Places an order under a freshly reserved id and waits for the first response tagged with that
 * id. An error response is turned into an exception, and any other matching response lets execute
 * return normally. The order is sent inside onSubscription, so the collector is already listening
 * before the request goes out and a fast reply can't be missed.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.Result
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

class OrderCheckCommand(
    private val conPosition: TwsConnection,
    private val order: Order,
) : TwsCommand<Unit> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ) {
        // The id comes from the connection's state, not from the state parameter.
        val id = conPosition.state!!.getAndIncrementNextValidId()
        // No transmit flag is passed here, so placeOrderInternal's default applies.
        val response = responseFlow
            .onSubscription { order.placeOrderInternal(conPosition, id = id) }
            .dewrapExceptionAndThrow()
            .first { it is TwsResponseWithRequestId && it.requestId == id }
        if (response is ErrorMessageResponse) {
            // Only 10318 maps to FractionalQuantityException, while 10243 and every unmatched code
            // raise UnknownOrderException.
            when (response.errorCode) {
                10243 -> throw UnknownOrderException(response.errorMessage)
                10318 -> throw FractionalQuantityException(response.errorMessage)
                else -> throw UnknownOrderException(response.errorMessage)
            }
        }
    }
}
