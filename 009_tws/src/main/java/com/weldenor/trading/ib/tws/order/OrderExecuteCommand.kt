/*
 * Sends an order with transmit set to true under a newly reserved id, then suspends until a
 * response carrying that id arrives. The matching response is discarded without being inspected,
 * so the command only signals that the order was acknowledged.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.Result
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

class OrderExecuteCommand(
    private val order: Order,
    private val conPosition: TwsConnection,
) : TwsCommand<Unit> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ) {
        // Unlike OrderCheckCommand, this reserves the id from the state argument.
        val orderId: Int = state.getAndIncrementNextValidId()
        // Sending from onSubscription means the subscription exists before the order goes out.
        responseFlow
            .onSubscription { order.placeOrderInternal(conPosition, transmit = true, orderId = orderId) }
            .dewrapExceptionAndThrow()
            .first { it is TwsResponseWithRequestId && it.requestId == orderId }
    }
}
